/*
 * Server-side NeoForge event handlers that cancel, trim or mark player, mob and world actions
 * according to container locks, claim rank permissions, land flags and the protection config. Most
 * handlers follow one path: pull the acting server player, level and position from the event, map
 * the action to a RankPermission through the static classifiers (useOf, interactOf, attackOf,
 * harvestable, changesWorld), ask Protection.can, and on refusal cancel the event and report
 * through Protection.deny. Locks are checked before claim rights wherever both apply, and a lock
 * refusal cannot be overridden by world permissions. HIGH-priority handlers make the decisions,
 * while the LOWEST-priority afterBreak, afterPlace and onDeathDrops run only for events no earlier
 * handler canceled and just record what happened. Lock sessions are shared state kept through
 * Locks.onOpen and Locks.onClose, and logout clears per-player Protection entries.
 */
package com.galnetec.nutecclans.protection;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.containers.ContainerLock;
import com.galnetec.nutecclans.containers.ContainerLogData;
import com.galnetec.nutecclans.containers.Locks;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.WanderingTrader;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.ArmorStandItem;
import net.minecraft.world.item.BoatItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.FireChargeItem;
import net.minecraft.world.item.FlintAndSteelItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SolidBucketItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CactusBlock;
import net.minecraft.world.level.block.CartographyTableBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.LoomBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.SmithingTableBlock;
import net.minecraft.world.level.block.StonecutterBlock;
import net.minecraft.world.level.block.SugarCaneBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.BonemealEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;

/// Gameplay protection handlers: cancel what claims, container locks and the
/// protection config forbid.
public final class ProtectionEvents {
    /**
     * Holds only static handlers, so it is never instantiated.
     */
    private ProtectionEvents() {}

    // ---------- Session state ----------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the departing player's Protection entries by UUID, then closes their lock session
        // the same way a container close does, so Locks is told about the close even when no close
        // event fires.
        Protection.forget(event.getEntity().getUUID());
        if (event.getEntity() instanceof ServerPlayer serverPlayer) Locks.onClose(serverPlayer);
    }

    /**
     * Opens a lock session for server players only. It pairs with onContainerClose and onLogout,
     * which both end the session through Locks.onClose.
     */
    @SubscribeEvent
    public static void onContainerOpen(PlayerContainerEvent.Open event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer)
            Locks.onOpen(serverPlayer, event.getContainer());
    }

    @SubscribeEvent
    public static void onContainerClose(PlayerContainerEvent.Close event) {
        if (event.getEntity() instanceof ServerPlayer serverPlayer) Locks.onClose(serverPlayer);
    }

    // ---------- Block breaking ----------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Only real breaks by server players in a server level are judged. Other breakers, such as
        // fake or client players, pass without any check.
        if (!(event.getPlayer() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        BlockState state = event.getState();
        // The block entity is read before the break removes it. The null check also short-circuits
        // the lock lookup for plain blocks.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        boolean isContainer = blockEntity instanceof Container;
        if (blockEntity != null && Locks.guarded(level, pos)) {
            // Locks protect their container unconditionally, world permissions
            // cannot override it.
            if (Locks.rights(player, level, pos).breakIt()) return;
            event.setCanceled(true);
            Protection.deny(player, pos, RankPermission.BREAK_CONTAINERS);
            return;
        }
        // Passes when the player may break blocks here and, for containers, may also break
        // containers. For example, a chest under BREAK_BLOCKS without BREAK_CONTAINERS falls
        // through to the fallbacks below.
        if (Protection.can(player, pos, RankPermission.BREAK_BLOCKS)
                && (!isContainer || Protection.can(player, pos, RankPermission.BREAK_CONTAINERS))) return;
        ClaimSavedData.Claim claim = Protection.claimAt(level, pos);
        // Outsiders still have two public fallbacks. PUBLIC_NATURAL covers blocks with no block
        // entity that PlacedBlocks does not record as player-placed. PUBLIC_HARVEST covers grown
        // crops. Owner members skip both, and outside any claim claimAt gives null, so the break
        // is simply canceled.
        if (claim != null && !Protection.isOwnerMember(player, claim)) {
            if (blockEntity == null
                    && Protection.flag(level.getServer(), claim, LandFlag.PUBLIC_NATURAL)
                    && !PlacedBlocks.isPlaced(level, pos)) return;
            if (Protection.flag(level.getServer(), claim, LandFlag.PUBLIC_HARVEST)
                    && harvestable(level, pos, state)) return;
        }
        event.setCanceled(true);
        // Reports the right that is actually missing. A container broken by someone who holds
        // BREAK_BLOCKS gets BREAK_CONTAINERS; in every other case the message names BREAK_BLOCKS.
        Protection.deny(player, pos, isContainer
                && Protection.can(player, pos, RankPermission.BREAK_BLOCKS)
                ? RankPermission.BREAK_CONTAINERS : RankPermission.BREAK_BLOCKS);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterBreak(BlockEvent.BreakEvent event) {
        // LOWEST priority together with the canceled check means only breaks that every handler
        // let through clear the placed-block record and get logged.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)) return;
        PlacedBlocks.markRemoved(level, event.getPos());
        BlockEntity blockEntity = level.getBlockEntity(event.getPos());
        // The block entity still exists at this point because BreakEvent fires before removal. A
        // BROKE entry is logged only for lockable blocks that carry a lock and a server-player
        // breaker.
        if (blockEntity != null && Locks.lockable(blockEntity)
                && Locks.lockAt(level, event.getPos()) != null
                && event.getPlayer() instanceof ServerPlayer player)
            Locks.log(level, event.getPos(), player, ContainerLogData.Action.BROKE, "", 0);
    }

    /// Whether the block is a grown crop that may be harvested.
    static boolean harvestable(Level level, BlockPos pos, BlockState state) {
        // Decides whether a crop counts as grown for PUBLIC_HARVEST. Nether wart needs age 3 and
        // cocoa age 2, both their highest stage. Sweet berries need age 2 or 3, melons and
        // pumpkins always pass, and anything not listed returns false.
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) return crop.isMaxAge(state);
        if (block instanceof NetherWartBlock) return state.getValue(NetherWartBlock.AGE) >= 3;
        if (block instanceof CocoaBlock) return state.getValue(CocoaBlock.AGE) >= 2;
        if (block instanceof SweetBerryBushBlock) return state.getValue(SweetBerryBushBlock.AGE) > 1;
        if (block instanceof CaveVines) return CaveVines.hasGlowBerries(state);
        if (block == Blocks.MELON || block == Blocks.PUMPKIN) return true;
        // A stalk segment counts only when the same block sits below it. On a three-tall sugar
        // cane, the top two segments pass, but the bottom one rests on soil and fails, so the
        // plant can regrow.
        if (block instanceof SugarCaneBlock || block instanceof CactusBlock || block instanceof BambooStalkBlock)
            return level.getBlockState(pos.below()).is(block);
        return false;
    }

    // ---------- Block placing ----------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Player placements go through lock and claim checks, while placements by other entities
        // are handled only as mob griefing.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity entity = event.getEntity();
        BlockPos pos = event.getPos();
        if (entity instanceof ServerPlayer player) {
            // Completing a double chest next to a locked, non-public half
            // needs manage rights on that lock.
            BlockState placed = event.getPlacedBlock();
            // Only a chest placed already joined to a neighbour is examined. getConnectedDirection
            // points from the new half to the existing half whose lock is consulted.
            if (placed.getBlock() instanceof ChestBlock && placed.hasProperty(ChestBlock.TYPE)
                    && placed.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                BlockPos other = pos.relative(ChestBlock.getConnectedDirection(placed));
                ContainerLock otherLock = Locks.lockAt(level, other);
                // Public locks let anyone complete the pair. Otherwise the placer needs manage
                // rights on the existing half, and the denial is reported at that half's position.
                if (otherLock != null && otherLock.mode() != ContainerLock.Mode.PUBLIC
                        && !Locks.rights(player, level, other).manage()) {
                    event.setCanceled(true);
                    Protection.deny(player, other, RankPermission.MANAGE_CONTAINERS);
                    return;
                }
            }
            // Building rights settle the placement. Failing that, an outsider in a claim with
            // PUBLIC_HARVEST may still place blocks tagged as crops, which allows replanting after
            // a harvest.
            if (Protection.can(player, pos, RankPermission.PLACE_BLOCKS)) return;
            ClaimSavedData.Claim claim = Protection.claimAt(level, pos);
            if (claim != null && !Protection.isOwnerMember(player, claim)
                    && event.getPlacedBlock().is(BlockTags.CROPS)
                    && Protection.flag(level.getServer(), claim, LandFlag.PUBLIC_HARVEST)) return;
            event.setCanceled(true);
            Protection.deny(player, pos, RankPermission.PLACE_BLOCKS);
        } else if (entity != null && !(entity instanceof Player)
                && Protection.landProtected(level, pos,
                ClanConfig.PROTECT_MOB_GRIEFING.get(), LandFlag.ALLOW_MOB_GRIEFING)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void afterPlace(BlockEvent.EntityPlaceEvent event) {
        // Records only uncanceled placements made by players. Blocks placed this way then fail the
        // PUBLIC_NATURAL test in onBreak.
        if (event.isCanceled() || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof Player)) return;
        // A multi-place, such as a bed or door filling two positions, marks every replaced
        // snapshot position, so each half counts as placed.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi)
            multi.getReplacedBlockSnapshots().forEach(snapshot ->
                    PlacedBlocks.markPlaced(level, snapshot.getPos()));
        else PlacedBlocks.markPlaced(level, event.getPos());
        // Locks is told only about the event's main position, even for multi-place events.
        if (event.getEntity() instanceof ServerPlayer serverPlayer)
            Locks.onPlaced(serverPlayer, level, event.getPos());
    }

    // ---------- Block use and interaction ----------

    /// Universal rights class of a block, or null when another rule decides.
    static RankPermission useOf(Level level, BlockPos pos, BlockState state, ServerPlayer player) {
        // Checks run in order, and the first match wins. Known block families come before the
        // block-entity test, so a door or crafting table never maps to OPEN_CONTAINERS.
        Block block = state.getBlock();
        if (block instanceof DoorBlock || block instanceof TrapDoorBlock || block instanceof FenceGateBlock)
            return RankPermission.USE_DOORS;
        if (block instanceof ButtonBlock || block instanceof LeverBlock || block instanceof DiodeBlock
                || block instanceof DaylightDetectorBlock || block instanceof NoteBlock
                || block instanceof BellBlock || block instanceof BasePressurePlateBlock)
            return RankPermission.USE_REDSTONE;
        if (block instanceof BedBlock) return RankPermission.USE_BEDS;
        // Returning here means ender chests never reach the container test or the PLACE_BLOCKS
        // fallback, so clicking them needs no claim right.
        if (block instanceof EnderChestBlock) return null; // ender chests need no claim right
        if (block instanceof CraftingTableBlock || block instanceof AnvilBlock || block instanceof EnchantingTableBlock
                || block instanceof GrindstoneBlock || block instanceof StonecutterBlock
                || block instanceof LoomBlock || block instanceof CartographyTableBlock
                || block instanceof SmithingTableBlock) return RankPermission.USE_WORKSTATIONS;
        // A block counts as a container if its block entity is a Container or the level exposes an
        // item handler capability at the position with no side given.
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof Container
                || level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null) != null)
            return RankPermission.OPEN_CONTAINERS;
        return RankPermission.PLACE_BLOCKS; // any other block use needs building rights
    }

    /// Held items whose use changes the world (buckets, bone meal, fire,
    /// spawn eggs and placed entities).
    static boolean changesWorld(ItemStack stack) {
        // A pure instanceof test on the held item. onRightClickBlock uses it to demand
        // PLACE_BLOCKS for items that fill, empty, ignite, grow or spawn something.
        Item item = stack.getItem();
        return item instanceof BucketItem || item instanceof SolidBucketItem
                || item instanceof BoneMealItem || item instanceof FlintAndSteelItem
                || item instanceof FireChargeItem || item instanceof SpawnEggItem
                || item instanceof ArmorStandItem || item instanceof HangingEntityItem
                || item instanceof MinecartItem || item instanceof BoatItem
                || item instanceof EndCrystalItem;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Block use and item use are judged separately through the event's use-block and use-item
        // flags. A fully refused click is canceled outright.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        // locks gate opening before anything else
        BlockEntity clickedEntity = level.getBlockEntity(pos);
        // Lockable blocks are judged by the lock alone. If opening is allowed, the position is
        // remembered for Locks; otherwise only block use is switched off, so a held item can still
        // be used.
        boolean lockable = clickedEntity != null && Locks.lockable(clickedEntity);
        boolean lockRefused = false;
        if (lockable) {
            if (Locks.rights(player, level, pos).open()) Locks.rememberClicked(player, pos);
            else {
                event.setUseBlock(TriState.FALSE);
                lockRefused = true;
            }
        }
        // world actions only matter where a claim reaches
        if (!lockRefused && Protection.claimAt(level, pos) == null
                && Protection.claimAt(level, pos.relative(event.getFace() != null
                ? event.getFace() : Direction.UP)) == null) {
            return;
        }
        BlockState state = level.getBlockState(pos);
        boolean denied = lockRefused;
        RankPermission need = lockRefused ? RankPermission.OPEN_CONTAINERS : null;
        // Lockable blocks skip useOf because the lock has already decided on opening them.
        RankPermission use = lockable ? null : useOf(level, pos, state, player);
        // harvest grant: grown berry bushes and glow berries
        boolean harvestGrant = false;
        // Outsiders may pick grown sweet berries or glow berries under PUBLIC_HARVEST without the
        // block's use right. Other harvestable crops get no grant here.
        ClaimSavedData.Claim claim = Protection.claimAt(level, pos);
        if (claim != null && !Protection.isOwnerMember(player, claim)
                && (state.getBlock() instanceof SweetBerryBushBlock || state.getBlock() instanceof CaveVines)
                && harvestable(level, pos, state)
                && Protection.flag(level.getServer(), claim, LandFlag.PUBLIC_HARVEST))
            harvestGrant = true;
        // A null use, as for ender chests or lockable blocks, skips the claim check entirely.
        if (use != null && !harvestGrant && !Protection.can(player, pos, use)) {
            event.setUseBlock(TriState.FALSE);
            denied = true;
            need = use;
        }
        // world-changing held items need PLACE_BLOCKS at the clicked block
        // and at the block in front of the clicked face
        ItemStack stack = event.getItemStack();
        // The clicked block and the block in front of the clicked face both need PLACE_BLOCKS. For
        // example, emptying a bucket against a wall from outside is refused when the space in
        // front lies in a claim where the player lacks the right.
        if (!stack.isEmpty() && changesWorld(stack)) {
            BlockPos target = pos.relative(event.getFace() != null ? event.getFace() : Direction.UP);
            if (!Protection.can(player, pos, RankPermission.PLACE_BLOCKS)
                    || !Protection.can(player, target, RankPermission.PLACE_BLOCKS)) {
                event.setUseItem(TriState.FALSE);
                denied = true;
                // need keeps the first reason found, so a lock or block-use refusal is reported
                // ahead of the item refusal.
                if (need == null) need = RankPermission.PLACE_BLOCKS;
            }
        }
        if (denied) {
            // The whole event is canceled only when block use is off and there is either nothing
            // held or the item is refused too. Otherwise the event stays live, so the allowed half
            // still runs and the player still gets the denial message.
            if (event.getUseBlock() == TriState.FALSE && (stack.isEmpty() || event.getUseItem() == TriState.FALSE)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
            Protection.deny(player, pos, need);
        }
    }

    /// Buckets used without clicking a block: check the block they aim at
    /// and the block in front of it.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        // Covers bucket use with no clicked block, such as scooping from or pouring into open
        // fluid.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getItemStack().getItem() instanceof BucketItem)
                && !(event.getItemStack().getItem() instanceof SolidBucketItem)) return;
        // The ray uses the player's block reach and, with its last argument true, stops on fluids,
        // so the aim matches where the bucket would act.
        HitResult hit = player.pick(player.blockInteractionRange(), 0.0F, true);
        if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            BlockPos pos = blockHit.getBlockPos();
            // As with clicked blocks, both the hit block and its neighbour on the hit face need
            // PLACE_BLOCKS.
            if (!Protection.can(player, pos, RankPermission.PLACE_BLOCKS)
                    || !Protection.can(player, pos.relative(blockHit.getDirection()), RankPermission.PLACE_BLOCKS)) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
                Protection.deny(player, pos, RankPermission.PLACE_BLOCKS);
            }
        }
    }

    /// Tool modifications (stripping, tilling and the like) change the
    /// block, so they need block placing rights.
    @SubscribeEvent
    public static void onToolModify(BlockEvent.BlockToolModificationEvent event) {
        // Simulated events only ask whether a modification would happen and change nothing, so
        // they are neither canceled nor reported.
        if (event.isSimulated() || !(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!Protection.can(player, event.getPos(), RankPermission.PLACE_BLOCKS)) {
            event.setCanceled(true);
            Protection.deny(player, event.getPos(), RankPermission.PLACE_BLOCKS);
        }
    }

    @SubscribeEvent
    public static void onBonemeal(BonemealEvent event) {
        // Bone meal used by anyone other than a server player passes unchecked here.
        if (event.getPlayer() instanceof ServerPlayer player
                && !Protection.can(player, event.getPos(), RankPermission.PLACE_BLOCKS)) {
            event.setCanceled(true);
            Protection.deny(player, event.getPos(), RankPermission.PLACE_BLOCKS);
        }
    }

    /// Trampling farmland breaks it: players need BREAK_BLOCKS, other
    /// entities count as mob griefing.
    @SubscribeEvent
    public static void onTrample(BlockEvent.FarmlandTrampleEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Players lacking BREAK_BLOCKS are stopped silently, with no denial message. Every other
        // trampler is judged under the mob-griefing config and flag.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (!Protection.can(player, event.getPos(), RankPermission.BREAK_BLOCKS))
                event.setCanceled(true);
        } else if (Protection.landProtected(level, event.getPos(),
                ClanConfig.PROTECT_MOB_GRIEFING.get(), LandFlag.ALLOW_MOB_GRIEFING)) {
            event.setCanceled(true);
        }
    }

    // ---------- Entity interaction ----------

    /// Universal rights class of an entity interaction, or null when no
    /// claim right applies (villagers, traders, players and enemies).
    static RankPermission interactOf(Entity entity) {
        // Villagers and traders stay open for trade, and players and enemies need no claim right.
        if (entity instanceof Villager || entity instanceof WanderingTrader) return null;
        if (entity instanceof Player || entity instanceof Enemy) return null;
        // Container entities are tested before vehicles, so a chest boat or chest minecart needs
        // OPEN_CONTAINERS rather than RIDE.
        if (entity instanceof ContainerEntity) return RankPermission.OPEN_CONTAINERS;
        if (entity instanceof VehicleEntity || entity instanceof AbstractHorse) return RankPermission.RIDE;
        // Everything else, such as animals or item frames, falls back to INTERACT_ENTITIES.
        return RankPermission.INTERACT_ENTITIES;
    }

    /// Universal rights class of an entity attack, or null for players and
    /// enemies.
    static RankPermission attackOf(Entity target) {
        // Decorations, vehicles and end crystals count as blocks. Armor stands are living
        // entities, so this test must come before the LivingEntity check or they would map to
        // HURT_ANIMALS.
        if (target instanceof Player || target instanceof Enemy) return null;
        if (target instanceof ArmorStand || target instanceof HangingEntity
                || target instanceof VehicleEntity || target instanceof EndCrystal)
            return RankPermission.BREAK_BLOCKS;
        return target instanceof LivingEntity ? RankPermission.HURT_ANIMALS : RankPermission.BREAK_BLOCKS;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        RankPermission need = interactOf(target);
        // Rights are checked at the target's block position, not at the player's, so interacting
        // across a claim border follows the target's land.
        if (need != null && !Protection.can(player, target.blockPosition(), need)) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            Protection.deny(player, target.blockPosition(), need);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(AttackEntityEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity target = event.getTarget();
        // A player target goes only through the PvP rules, and claim rights never apply to it.
        if (target instanceof ServerPlayer victim) {
            if (Protection.pvpBlocked(player, victim)) {
                event.setCanceled(true);
                Protection.denyPvp(player, victim);
            }
            return;
        }
        RankPermission need = attackOf(target);
        if (need != null && !Protection.can(player, target.blockPosition(), need)) {
            event.setCanceled(true);
            Protection.deny(player, target.blockPosition(), need);
        }
    }

    /// player whose rights count behind a source entity (pets count as owner)
    static ServerPlayer playerBehind(Entity entity) {
        // Tamed pets count as their owner only while the owner resolves to a server player.
        // Otherwise the result is null, and callers skip the check.
        if (entity instanceof ServerPlayer player) return player;
        if (entity instanceof OwnableEntity ownable && ownable.getOwner() instanceof ServerPlayer owner)
            return owner;
        return null;
    }

    /// Damage caused by a player or a player's pet: PvP rules for players,
    /// claim rights for everything else.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        if (victim.level().isClientSide()) return;
        // The source entity is the causing entity, such as an arrow's shooter or a pet's owner
        // after mapping. This also covers damage that never passes through onAttack. Refusals here
        // cancel silently, with no message.
        ServerPlayer attacker = playerBehind(event.getSource().getEntity());
        if (attacker == null) return;
        if (victim instanceof ServerPlayer target) {
            if (Protection.pvpBlocked(attacker, target)) event.setCanceled(true);
            return;
        }
        RankPermission need = attackOf(victim);
        if (need != null && !Protection.can(attacker, victim.blockPosition(), need))
            event.setCanceled(true);
    }

    /// Projectile hits are checked against the shooter's rights; blocked
    /// projectiles are removed.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        Projectile projectile = event.getProjectile();
        if (projectile.level().isClientSide()) return;
        // Projectiles without an owning player, or without a pet owner behind them, are never
        // checked.
        ServerPlayer shooter = playerBehind(projectile.getOwner());
        if (shooter == null) return;
        HitResult hit = event.getRayTraceResult();
        boolean blocked = false;
        BlockPos at = null;
        RankPermission need = null;
        ServerPlayer pvpVictim = null;
        // An entity hit uses PvP rules for players and attackOf otherwise. A block hit needs
        // BREAK_BLOCKS at the hit block. A miss leaves blocked false and at null.
        if (hit instanceof EntityHitResult entityHit) {
            Entity target = entityHit.getEntity();
            at = target.blockPosition();
            if (target instanceof ServerPlayer victim) {
                blocked = Protection.pvpBlocked(shooter, victim);
                pvpVictim = victim;
            } else {
                need = attackOf(target);
                blocked = need != null && !Protection.can(shooter, at, need);
            }
        } else if (hit instanceof BlockHitResult blockHit && hit.getType() == HitResult.Type.BLOCK) {
            at = blockHit.getBlockPos();
            blocked = !Protection.can(shooter, at, RankPermission.BREAK_BLOCKS);
            need = RankPermission.BREAK_BLOCKS;
        }
        if (blocked) {
            // The projectile is discarded as well as canceled so it does not stay in the world
            // after its blocked hit.
            event.setCanceled(true);
            projectile.discard();
            if (pvpVictim != null) Protection.denyPvp(shooter, pvpVictim);
            else Protection.deny(shooter, at, need);
        }
    }

    // ---------- Items and death ----------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        ItemEntity itemEntity = event.getItemEntity();
        // own drops stay pickable everywhere
        if (itemEntity.getOwner() == player) return;
        // A refused pickup is blocked silently through setCanPickup, with no denial message.
        if (!Protection.can(player, itemEntity.blockPosition(), RankPermission.PICKUP_ITEMS))
            event.setCanPickup(TriState.FALSE);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeathDrops(LivingDropsEvent event) {
        // Runs last and only when the drops survive. Drops with no owner get the dead player as
        // thrower, the link onPickup reads back through getOwner, so the player can recover them
        // on claimed land.
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player)) return;
        for (ItemEntity itemEntity : event.getDrops())
            if (itemEntity.getOwner() == null) itemEntity.setThrower(player);
    }

    // ---------- World effects ----------

    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // Locked containers are always removed from the blast list, whatever the config says.
        // Claim protection applies only when PROTECT_EXPLOSIONS is on, which is why landProtected
        // then receives a literal true.
        Level level = event.getLevel();
        if (!(level instanceof ServerLevel)) return;
        // locks hold against any blast, regardless of any world setting
        event.getAffectedBlocks().removeIf(pos -> Locks.guarded(level, pos));
        if (!ClanConfig.PROTECT_EXPLOSIONS.get()) return;
        event.getAffectedBlocks().removeIf(pos ->
                Protection.landProtected(level, pos, true, LandFlag.ALLOW_EXPLOSIONS));
        // Players and enemies are always left in the blast. Other entities, such as animals or
        // armor stands, are spared on protected land.
        event.getAffectedEntities().removeIf(entity ->
                !(entity instanceof Player) && !(entity instanceof Enemy)
                        && Protection.landProtected(level, entity.blockPosition(), true, LandFlag.ALLOW_EXPLOSIONS));
    }

    @SubscribeEvent
    public static void onMobGriefing(EntityMobGriefingEvent event) {
        Entity entity = event.getEntity();
        // Players and villagers are never limited here, and the check uses the griefing entity's
        // own position rather than the affected block's position.
        if (entity == null || entity instanceof Player || entity instanceof Villager
                || !(entity.level() instanceof ServerLevel level)) return;
        if (Protection.landProtected(level, entity.blockPosition(),
                ClanConfig.PROTECT_MOB_GRIEFING.get(), LandFlag.ALLOW_MOB_GRIEFING))
            event.setCanGrief(false);
    }

    @SubscribeEvent
    public static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        LivingEntity entity = event.getEntity();
        // Unlike onMobGriefing, this judges the block's position, so a non-player entity standing
        // outside a claim still cannot destroy a block inside one.
        if (entity instanceof Player || !(entity.level() instanceof ServerLevel level)) return;
        if (Protection.landProtected(level, event.getPos(),
                ClanConfig.PROTECT_MOB_GRIEFING.get(), LandFlag.ALLOW_MOB_GRIEFING))
            event.setCanceled(true);
    }

    // ---------- Spawns, pistons and fluids ----------

    @SubscribeEvent
    public static void onSpawnCheck(MobSpawnEvent.PositionCheck event) {
        MobSpawnType reason = event.getSpawnType();
        // Only natural and chunk-generation spawns of Enemy types are filtered. Spawners, eggs and
        // other spawn types pass through.
        if (reason != MobSpawnType.NATURAL && reason != MobSpawnType.CHUNK_GENERATION) return;
        if (!(event.getEntity() instanceof Enemy)) return;
        ServerLevel level = event.getLevel().getLevel();
        // containing floors each coordinate, so x equal to -0.5 maps to block -1, and the spawn is
        // judged in the claim that actually holds that point.
        ClaimSavedData.Claim claim = Protection.claimAt(level,
                BlockPos.containing(event.getX(), event.getY(), event.getZ()));
        if (claim != null && Protection.flag(level.getServer(), claim, LandFlag.NO_MOB_SPAWN))
            event.setResult(MobSpawnEvent.PositionCheck.Result.FAIL);
    }

    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !ClanConfig.PROTECT_PISTONS.get()) return;
        PistonStructureResolver resolver = event.getStructureHelper();
        if (resolver == null || !resolver.resolve()) return;
        BlockPos piston = event.getPos();
        Direction push = resolver.getPushDirection();
        // Collects destroyed blocks, each pushed block with the cell it moves into, and the face
        // offset position. For two blocks pushed east from the piston, the list holds x+1, x+2,
        // x+2, x+3 and the face position, and duplicates only repeat a check.
        List<BlockPos> touched = new ArrayList<>(resolver.getToDestroy());
        for (BlockPos moved : resolver.getToPush()) {
            touched.add(moved);
            touched.add(moved.relative(push)); // the destination of a pushed block counts too
        }
        touched.add(event.getFaceOffsetPos());
        for (BlockPos stop : touched) {
            // Every touched position is paired with the piston's own position, and the first
            // blocked pair cancels the whole move.
            if (Protection.crossingBlocked(level, piston, stop, true, LandFlag.ALLOW_PISTONS)) {
                event.setCanceled(true);
                return;
            }
        }
    }

    @SubscribeEvent
    public static void onFluidPlace(BlockEvent.FluidPlaceBlockEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // fire is judged only where it appears, not by the fluid's origin
        if (event.getNewState().is(BlockTags.FIRE)) {
            if (Protection.landProtected(level, event.getPos(),
                    ClanConfig.PROTECT_FIRE.get(), LandFlag.ALLOW_FIRE))
                event.setCanceled(true);
            return;
        }
        if (Protection.crossingBlocked(level, event.getLiquidPos(), event.getPos(),
                ClanConfig.PROTECT_FLUIDS.get(), LandFlag.ALLOW_FLUIDS))
            event.setCanceled(true);
    }
}
