/*
 * Stores container locks as block-entity data attachments and combines them with claim and clan
 * data to work out each player's rights. A right-click is recorded by rememberClicked and consumed
 * by onOpen, which must run within two game ticks. onOpen builds a Session holding the chest
 * group, log key, container and rights, puts it in the shared SESSIONS map and sends GUI info.
 * Item logging takes a snapshot before a change and hands it to logChanges afterwards, which
 * writes per-item deltas and refreshes every viewer with the same log key. changeMode rewrites the
 * lock and recomputes rights for all open viewers of that container, and onClose drops the
 * player's session and pending click.
 */
package com.galnetec.nutecclans.containers;

import com.galnetec.nutecclans.data.AuditLogData;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.RelationType;
import com.galnetec.nutecclans.network.ClanGuiServer;
import com.galnetec.nutecclans.network.ContainerInfoData;
import com.galnetec.nutecclans.protection.Protection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Container locking and access. A lock is stored across the whole large
 * container (both halves), and rights are re-checked on every access.
 */
public final class Locks {
    private Locks() {}

    /** Rights of a player for a locked (or: clan-bound claim) container. */
    public record Rights(boolean open, boolean take, boolean put, boolean breakIt, boolean manage) {
        /**
         * ALL is returned for bypassing players, for unlocked wilderness containers and for the
         * owner of a PRIVATE lock or of a CLAN lock whose clan no longer resolves.
         */
        static final Rights ALL = new Rights(true, true, true, true, true);
        /**
         * NONE is returned only to non-owners of a CLAN lock whose clan id no longer resolves to a
         * clan.
         */
        static final Rights NONE = new Rights(false, false, false, false, false);
    }

    /** What a player has open: menu, groups, GUI identity, rights. */
    public record Session(int containerId, ResourceKey<Level> dimension, List<BlockPos> positions, String logKey,
                          Container container, Rights rights) {}

    /**
     * Holds one session per player, keyed by UUID, and a new open replaces the old one.
     * refreshViewers and changeMode iterate every entry until onClose removes it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /** Clicked block, remembered from click to open (chests open synchronously). */
    private static final Map<UUID, BlockPos> PENDING = new HashMap<>();
    /**
     * Holds the game time of the click. onOpen ignores a pending position more than two ticks old,
     * so a click that opened nothing is not paired with a later menu.
     */
    private static final Map<UUID, Long> PENDING_AT = new HashMap<>();
    /**
     * Used as the limit passed to ContainerLogData.entries when building the log lines for the GUI
     * packet.
     */
    public static final int LOG_SENT = 50;

    /** Chests, barrels and shulker boxes are anything with storage (not ender chests). */
    public static boolean lockable(BlockEntity be) {
        // Every lock read and write in this class goes through this test, so a block entity
        // failing it never carries a lock here.
        return be instanceof Container && !(be instanceof EnderChestBlockEntity);
    }

    /** Both halves of a large chest (vanilla or modded), single boxes of one. */
    public static List<BlockPos> group(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only ChestBlock states whose TYPE is not SINGLE have a partner. hasProperty covers
        // ChestBlock subclasses whose states lack TYPE.
        if (state.getBlock() instanceof ChestBlock && state.hasProperty(ChestBlock.TYPE)
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            BlockPos other = pos.relative(ChestBlock.getConnectedDirection(state));
            // The neighbour must be the same block, otherwise only the queried position is
            // returned. The queried position is always first, so positions().get(0) in a session
            // is the clicked half.
            if (level.getBlockState(other).getBlock() == state.getBlock()) return List.of(pos, other);
        }
        return List.of(pos);
    }

    /** A lock of who ever, from any of the group's halves. */
    public static ContainerLock lockAt(Level level, BlockPos pos) {
        // Returns the first lock that isn't none, checking the queried half before its partner, so
        // if the halves disagree the queried half wins. A lock whose isNone() is true counts as no
        // lock.
        for (BlockPos p : group(level, pos)) {
            BlockEntity be = level.getBlockEntity(p);
            if (be != null && lockable(be) && be.hasData(ContainerLock.LOCK)) {
                ContainerLock lock = be.getData(ContainerLock.LOCK);
                if (!lock.isNone()) return lock;
            }
        }
        return null;
    }

    /** The lock on all halves of the group, null removes it. */
    public static void setLock(Level level, BlockPos pos, ContainerLock lock) {
        for (BlockPos p : group(level, pos)) {
            BlockEntity be = level.getBlockEntity(p);
            if (be != null && lockable(be)) {
                // Passing null removes the attachment from each lockable half instead of storing
                // an empty lock.
                if (lock == null) {
                    be.removeData(ContainerLock.LOCK);
                } else {
                    be.setData(ContainerLock.LOCK, lock);
                }
                be.setChanged(); // mark dirty so the attachment gets saved
            }
            // Capabilities are invalidated at every group position, lockable or not, so cached
            // capability lookups there are made again under the new lock.
            level.invalidateCapabilities(p);
        }
    }

    /** Stable log key per container (both halves share it). */
    public static String logKey(Level level, BlockPos pos) {
        long key = Long.MAX_VALUE;
        // Uses the smallest packed position in the group, so both halves give the same key
        // whichever one was clicked. For example, halves packing to 100 and 99 both yield
        // "minecraft:overworld|99" in the overworld.
        for (BlockPos p : group(level, pos)) key = Math.min(key, p.asLong());
        return level.dimension().location() + "|" + key;
    }

    /**
     * Returns false at once if the owner clan has blocked the player. Otherwise the player's
     * primary clan must be an ALLY of the owner, and the permission's bit must be set in the
     * owner's land allyPermissions mask. Other clans the player belongs to are not considered.
     */
    private static boolean allyMay(MinecraftServer server, Clan owner, UUID player, RankPermission permission) {
        if (ClaimSavedData.get(server).isBlocked(owner.id(), player)) return false;
        Optional<Clan> theirs = ClanSavedData.get(server).primaryClanOf(player);
        return theirs.isPresent()
                && owner.relationWith(theirs.get().id()) == RelationType.ALLY
                && (ClaimSavedData.get(server).land(owner.id()).allyPermissions() & permission.bit()) != 0;
    }

    /**
     * Bypass gives everything. Without a lock, wilderness gives everything and claimed land maps
     * each right to a Protection.can check. With a lock, its mode decides. manage holds only for
     * the lock owner or a member of the lock's clan with MANAGE_CONTAINERS; without a lock, it
     * holds for a land-clan member with that permission.
     */
    public static Rights rights(ServerPlayer player, ServerLevel level, BlockPos pos) {
        if (Protection.bypassing(player.getUUID())) return Rights.ALL;
        MinecraftServer server = level.getServer();
        UUID id = player.getUUID();
        ContainerLock lock = lockAt(level, pos);
        ClaimSavedData.Claim claim = Protection.claimAt(level, pos);
        if (lock == null) {
            if (claim == null) return Rights.ALL; // wilderness: vanilla rules
            boolean manage = ClanSavedData.get(server).byId(claim.owner())
                    .map(c -> c.isMember(id) && c.hasPermission(id, RankPermission.MANAGE_CONTAINERS)).orElse(false);
            // On claimed land without a lock, breaking needs both BREAK_BLOCKS and
            // BREAK_CONTAINERS.
            return new Rights(
                    Protection.can(player, pos, RankPermission.OPEN_CONTAINERS),
                    Protection.can(player, pos, RankPermission.TAKE_ITEMS),
                    Protection.can(player, pos, RankPermission.PUT_ITEMS),
                    Protection.can(player, pos, RankPermission.BREAK_BLOCKS)
                            && Protection.can(player, pos, RankPermission.BREAK_CONTAINERS),
                    manage);
        }
        // A lock whose clan id no longer resolves acts as clanless, so manage then rests on
        // ownership alone.
        Optional<Clan> clan = lock.clan().flatMap(c -> ClanSavedData.get(server).byId(c));
        boolean owner = lock.owner().equals(id);
        boolean clanManager = clan.map(c -> c.isMember(id)
                && c.hasPermission(id, RankPermission.MANAGE_CONTAINERS)).orElse(false);
        boolean manage = owner || clanManager; // the lock's owner and the clan's container managers
        return switch (lock.mode()) {
            // A PUBLIC lock lets everyone open, take and put; only break and manage vary.
            case PUBLIC -> new Rights(true, true, true,
                    // managers and the wilderness may always break;
                    // on claimed land break rights are needed
                    manage || claim == null || (Protection.can(player, pos, RankPermission.BREAK_BLOCKS)
                            && Protection.can(player, pos, RankPermission.BREAK_CONTAINERS)),
                    manage);
            // A non-owner manager gets only manage: they can change the mode but cannot open,
            // take, put or break.
            case PRIVATE -> owner ? Rights.ALL : new Rights(false, false, false, false, manage);
            // Members use their rank permissions, and break checks BREAK_CONTAINERS alone, without
            // BREAK_BLOCKS. Non-members get only what allyMay allows and never manage, even if
            // they are the lock owner.
            case CLAN -> {
                if (clan.isEmpty()) yield owner ? Rights.ALL : Rights.NONE;
                Clan c = clan.get();
                if (c.isMember(id)) {
                    yield new Rights(
                            c.hasPermission(id, RankPermission.OPEN_CONTAINERS),
                            c.hasPermission(id, RankPermission.TAKE_ITEMS),
                            c.hasPermission(id, RankPermission.PUT_ITEMS),
                            c.hasPermission(id, RankPermission.BREAK_CONTAINERS),
                            manage);
                }
                // allies are limited by the owner clan's ally permission toggles
                yield new Rights(
                        allyMay(server, c, id, RankPermission.OPEN_CONTAINERS),
                        allyMay(server, c, id, RankPermission.TAKE_ITEMS),
                        allyMay(server, c, id, RankPermission.PUT_ITEMS),
                        allyMay(server, c, id, RankPermission.BREAK_CONTAINERS),
                        false);
            }
        };
    }

    /** Is the container locked with anything other than the public mode? */
    public static boolean guarded(Level level, BlockPos pos) {
        ContainerLock lock = lockAt(level, pos);
        // Unlocked containers and PUBLIC locks both count as unguarded.
        return lock != null && lock.mode() != ContainerLock.Mode.PUBLIC;
    }

    /**
     * May a hopper between the positions take from/put into the container?
     * Private locks always block; clan locks block unless both the hopper and
     * the container stand on the clan's own land.
     */
    public static boolean automationBlocked(Level level, BlockPos hopperPos, BlockPos containerPos) {
        // Only server levels are checked; any other Level always allows the transfer.
        if (!(level instanceof ServerLevel)) return false;
        ContainerLock lock = lockAt(level, containerPos);
        if (lock == null || lock.mode() == ContainerLock.Mode.PUBLIC) return false; // public: always drainable
        // A CLAN lock with no clan id blocks just as PRIVATE does.
        if (lock.mode() == ContainerLock.Mode.PRIVATE || lock.clan().isEmpty()) return true;
        ClaimSavedData.Claim atHopper = Protection.claimAt(level, hopperPos);
        ClaimSavedData.Claim atContainer = Protection.claimAt(level, containerPos);
        UUID clan = lock.clan().get();
        // Both positions must be claimed by the lock's clan. For example, a hopper in the
        // wilderness under a clan-locked chest on clan land gets atHopper null and is blocked, and
        // land owned by another clan blocks too.
        return !(atHopper != null && atContainer != null
                && atHopper.owner().equals(clan) && atContainer.owner().equals(clan));
    }

    // ---- Lifecycle ---------------------------------------------------------------------------

    /** On placement: a double-chest partner carries its lock to the new half. */
    public static void onPlaced(ServerPlayer player, ServerLevel level, BlockPos pos) {
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null || !lockable(be)) return;
        ContainerLock lock = null;
        // For a single block the loop finds nothing. For a double chest the lock comes from the
        // partner, whose group also contains the new half.
        for (BlockPos p : group(level, pos)) {
            if (!p.equals(pos)) lock = lockAt(level, p);
        }
        // With no inherited lock, a member of the land's clan gets a CLAN lock for that clan.
        // Anyone else, on foreign land or in the wilderness, gets a PUBLIC lock owned by the
        // placer.
        if (lock == null) {
            ClaimSavedData.Claim claim = Protection.claimAt(level, pos);
            boolean member = claim != null && ClanSavedData.get(level.getServer()).byId(claim.owner())
                    .map(c -> c.isMember(player.getUUID())).orElse(false);
            lock = member // default for containers on your own land: clan lock
                    ? new ContainerLock(player.getUUID(), Optional.of(claim.owner()),
                    ContainerLock.Mode.CLAN, System.currentTimeMillis())
                    : new ContainerLock(player.getUUID(), Optional.empty(),
                    ContainerLock.Mode.PUBLIC, System.currentTimeMillis());
        }
        // setLock writes the same lock to both halves, so an inherited lock keeps its owner, clan
        // and creation time.
        setLock(level, pos, lock);
        // PLACED entries carry an empty item and a count of zero.
        log(level, pos, player, ContainerLogData.Action.PLACED, "", 0);
    }

    /** Remember the right-clicked block (containers open synchronously in the use). */
    public static void rememberClicked(ServerPlayer player, BlockPos pos) {
        // immutable() stores a fixed copy, so a mutable position passed in cannot change the
        // remembered block afterwards.
        PENDING.put(player.getUUID(), pos.immutable());
        PENDING_AT.put(player.getUUID(), player.level().getGameTime());
    }

    /** A menu opened: check rights, and pin a default lock on the land on first use. */
    public static void onOpen(ServerPlayer player, AbstractContainerMenu menu) {
        // The pending entries are removed first, so each click pairs with at most one menu open.
        BlockPos pos = PENDING.remove(player.getUUID());
        Long at = PENDING_AT.remove(player.getUUID());
        // For example, a click at game time 1000 followed by an open at 1002 passes, while an open
        // at 1003 is ignored because 1003 - 1000 = 3 > 2.
        if (pos == null || at == null || player.level().getGameTime() - at > 2) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        BlockEntity be = level.getBlockEntity(pos);
        if (be == null || !lockable(be)) return;
        Container container = null;
        // The first slot whose container is not a player Inventory gives the session container.
        // MenuGuard compares slots against it by identity.
        for (Slot slot : menu.slots) {
            if (!(slot.container instanceof Inventory)) {
                container = slot.container;
                break;
            }
        }
        if (container == null) return; // the menu shows no container besides the player inventory
        // Only unlocked containers on land of the player's clan get a CLAN lock here. Otherwise
        // nothing is written and rights fall back to claim rules or vanilla.
        if (lockAt(level, pos) == null) {
            ClaimSavedData.Claim claim = Protection.claimAt(level, pos);
            if (claim != null && ClanSavedData.get(level.getServer()).byId(claim.owner())
                    .map(c -> c.isMember(player.getUUID())).orElse(false)) { // no lock yet: clan lock for members
                setLock(level, pos, new ContainerLock(player.getUUID(), Optional.of(claim.owner()),
                        ContainerLock.Mode.CLAN, System.currentTimeMillis()));
            }
        }
        // Rights are computed once and kept in the session. In this class only changeMode
        // recomputes them, so other rank or claim changes apply on the next open.
        Session session = new Session(menu.containerId, level.dimension(), group(level, pos),
                logKey(level, pos), container, rights(player, level, pos));
        SESSIONS.put(player.getUUID(), session);
        sendInfo(player, session);
    }

    public static void onClose(ServerPlayer player) {
        SESSIONS.remove(player.getUUID());
        PENDING.remove(player.getUUID());
        PENDING_AT.remove(player.getUUID());
    }

    /** The session is valid only while its own menu is open. */
    public static Session session(ServerPlayer player, int containerId) {
        // Returns null when the stored session belongs to a different menu, so a caller holding an
        // old containerId gets nothing.
        Session s = SESSIONS.get(player.getUUID());
        return s != null && s.containerId() == containerId ? s : null;
    }

    // ---- Logs ----------------------------------------------------------------------------------

    /** Records an event in the container log. */
    public static void log(Level level, BlockPos pos, ServerPlayer player,
                           ContainerLogData.Action action, String item, int count) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        ContainerLogData logs = ContainerLogData.get(serverLevel.getServer());
        String key = logKey(level, pos);
        // The owner is set again on every write, following the current lock clan or land clan. It
        // is null when neither exists.
        logs.setOwner(key, ownerClan(level, pos));
        logs.add(key, player.getUUID(), player.getName().getString(), action, item, count);
    }

    /** Owner of the container gate: the lock's clan, else the land. */
    public static UUID ownerClan(Level level, BlockPos pos) {
        // The lock's clan takes priority even when another clan owns the land. The result is null
        // for an unclaimed container that has no lock clan.
        ContainerLock lock = lockAt(level, pos);
        if (lock != null && lock.clan().isPresent()) return lock.clan().get();
        ClaimSavedData.Claim claim = Protection.claimAt(level, pos);
        return claim == null ? null : claim.owner();
    }

    /** The slot contents of the container as copies. */
    public static List<ItemStack> snapshot(Container container) {
        List<ItemStack> out = new ArrayList<>(container.getContainerSize());
        // Copies are taken so later edits to the live container do not change this list.
        for (int i = 0; i < container.getContainerSize(); i++) out.add(container.getItem(i).copy());
        return out;
    }

    /** Compares before/after: what was added or taken since the snapshot (normalized by item). */
    public static void logChanges(ServerPlayer player, Session session, List<ItemStack> before) {
        // before must be a snapshot of session.container() taken before the change, otherwise the
        // deltas compare unrelated contents.
        List<ItemStack> after = snapshot(session.container());
        // net delta per item kind, so moves within the container cancel out
        List<ItemStack> kinds = new ArrayList<>();
        List<int[]> deltas = new ArrayList<>();
        // Before counts are negative and after counts positive, so each kind's delta is after
        // minus before. For example, 64 stone before and 40 after gives -24, logged as TOOK 24.
        // Moving a stack between slots nets 0 and logs nothing.
        tally(before, kinds, deltas, -1);
        tally(after, kinds, deltas, 1);
        boolean changed = false;
        MinecraftServer server = player.level().getServer();
        ContainerLogData logs = ContainerLogData.get(server);
        ServerLevel level = server.getLevel(session.dimension());
        // The owner is refreshed from the clicked half, and this step is skipped when the
        // dimension isn't loaded.
        if (level != null) logs.setOwner(session.logKey(), ownerClan(level, session.positions().get(0)));
        for (int i = 0; i < kinds.size(); i++) {
            int d = deltas.get(i)[0];
            if (d == 0) continue;
            changed = true;
            String item = BuiltInRegistries.ITEM.getKey(kinds.get(i).getItem()).toString();
            logs.add(session.logKey(), player.getUUID(), player.getName().getString(),
                    d > 0 ? ContainerLogData.Action.ADDED : ContainerLogData.Action.TOOK, item, Math.abs(d));
        }
        // Viewers are refreshed only if at least one kind changed.
        if (changed) refreshViewers(server, session.logKey());
    }

    /**
     * Searches linearly for a kind with the same item and components. An unmatched stack adds a
     * one-count copy as the key. Each delta is a one-element array so it can be updated in place.
     */
    private static void tally(List<ItemStack> stacks, List<ItemStack> kinds, List<int[]> deltas, int sign) {
        next:
        for (ItemStack s : stacks) {
            if (s.isEmpty()) continue;
            for (int i = 0; i < kinds.size(); i++) {
                if (ItemStack.isSameItemSameComponents(kinds.get(i), s)) {
                    deltas.get(i)[0] += sign * s.getCount();
                    continue next;
                }
            }
            kinds.add(s.copyWithCount(1));
            deltas.add(new int[]{sign * s.getCount()});
        }
    }

    // ---- GUI data ---------------------------------------------------------------------------------

    public static void sendInfo(ServerPlayer player, Session session) {
        MinecraftServer server = player.level().getServer();
        ServerLevel level = server.getLevel(session.dimension());
        // Returns without sending when the session's dimension isn't loaded.
        if (level == null) return;
        BlockPos pos = session.positions().get(0);
        ContainerLock lock = lockAt(level, pos);
        Rights rights = session.rights();
        String ownerName = lock == null ? "" : ClanGuiServer.playerName(server, lock.owner());
        Optional<Clan> lockClan = lock == null ? Optional.empty()
                : lock.clan().flatMap(c -> ClanSavedData.get(server).byId(c));
        Optional<Clan> landClan = Optional.ofNullable(Protection.claimAt(level, pos))
                .flatMap(c -> ClanSavedData.get(server).byId(c.owner()));
        // The lock's clan is shown when it resolves, otherwise the land's clan, and an empty name
        // with DEFAULT_COLOR when neither exists.
        Optional<Clan> shownClan = lockClan.isPresent() ? lockClan : landClan;
        // Offers the clan mode when the lock has a resolvable clan or the player has a primary
        // clan.
        boolean canClan = lockClan.isPresent()
                || ClanSavedData.get(server).primaryClanOf(player.getUUID()).isPresent();
        List<ContainerInfoData.LogLine> lines = new ArrayList<>();
        // When a stored name is empty, the display name falls back to a lookup by the entry's
        // player UUID.
        for (ContainerLogData.Entry e : ContainerLogData.get(server).entries(session.logKey(), LOG_SENT)) {
            lines.add(new ContainerInfoData.LogLine(e.time(),
                    e.name().isEmpty() ? ClanGuiServer.playerName(server, e.player()) : e.name(),
                    e.action().ordinal(), e.item(), e.count()));
        }
        // The mode is sent as its ordinal, or -1 with no lock, and log actions are sent as
        // ordinals too. Reordering either enum therefore changes what the GUI receives.
        PacketDistributor.sendToPlayer(player, new ContainerInfoData(session.containerId(),
                lock == null ? -1 : lock.mode().ordinal(), ownerName,
                shownClan.map(Clan::name).orElse(""),
                shownClan.map(Clan::color).orElse(Clan.DEFAULT_COLOR),
                rights.manage(), canClan, rights.take(), rights.put(), lines));
    }

    /** Update all open viewers of the container. */
    public static void refreshViewers(MinecraftServer server, String logKey) {
        // Viewers are matched by log key, so both halves of a large chest count as one container.
        // Players no longer online are skipped.
        for (Map.Entry<UUID, Session> e : SESSIONS.entrySet()) {
            if (!e.getValue().logKey().equals(logKey)) continue;
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null) sendInfo(p, e.getValue());
        }
    }

    /** Change the mode and create the lock if needed (only by managers). */
    public static void changeMode(ServerPlayer player, int containerId, ContainerLock.Mode mode) {
        Session session = session(player, containerId);
        if (session == null || !(player.level() instanceof ServerLevel level)) return;
        // The player must still have that exact menu open, in the session's dimension.
        if (!level.dimension().equals(session.dimension()) || player.containerMenu.containerId != containerId) return;
        BlockPos pos = session.positions().get(0);
        // Rights are computed live here rather than taken from the session, so a revoked
        // permission applies at once.
        if (!rights(player, level, pos).manage()) return;
        MinecraftServer server = level.getServer();
        ContainerLock lock = lockAt(level, pos);
        Optional<UUID> clan = lock != null ? lock.clan() : Optional.empty();
        // The new lock's clan is the existing lock's clan, else the land's clan, else the player's
        // primary clan.
        if (clan.isEmpty()) {
            ClaimSavedData.Claim claim = Protection.claimAt(level, pos); // the land's clan, else the player's own
            clan = claim != null ? Optional.of(claim.owner())
                    : ClanSavedData.get(server).primaryClanOf(player.getUUID()).map(Clan::id);
        }
        // Only CLAN needs a clan; PUBLIC and PRIVATE may be set without one.
        if (mode == ContainerLock.Mode.CLAN && clan.isEmpty()) return;
        // PRIVATE makes the acting player the owner, other modes keep the existing owner, and a
        // new lock belongs to the player. For example, a clan manager switching someone's lock to
        // PRIVATE becomes its owner.
        UUID owner = mode == ContainerLock.Mode.PRIVATE || lock == null ? player.getUUID() : lock.owner();
        long created = lock == null ? System.currentTimeMillis() : lock.created();
        // The resolved clan id is stored even for PUBLIC and PRIVATE, so ownerClan and
        // automationBlocked still see it.
        setLock(level, pos, new ContainerLock(owner, clan, mode, created));
        ContainerLogData.get(server).setOwner(session.logKey(), clan.orElse(null));
        ContainerLogData.get(server).add(session.logKey(), player.getUUID(), player.getName().getString(),
                ContainerLogData.Action.MODE, mode.id(), 0);
        // An audit entry is written only when a clan is known, tagged with the block coordinates
        // and the mode's translation key.
        clan.ifPresent(c -> AuditLogData.add(server, c, player.getUUID(),
                "container_mode", pos.getX() + ", " + pos.getY() + ", " + pos.getZ(),
                "@" + mode.translationKey()));
        // all current viewers get the new rights + the new mode directly
        for (Map.Entry<UUID, Session> e : SESSIONS.entrySet()) {
            // Each matching viewer's session is rebuilt with fresh rights. The acting session's
            // clicked position is used, which lies in the same group because the log keys match.
            Session s = e.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p == null || !s.logKey().equals(session.logKey())) continue;
            e.setValue(new Session(s.containerId(), s.dimension(), s.positions(), s.logKey(),
                    s.container(), rights(p, level, pos)));
        }
        // Runs after every session is rebuilt, so each packet carries the new mode and rights.
        refreshViewers(server, session.logKey());
    }
}
