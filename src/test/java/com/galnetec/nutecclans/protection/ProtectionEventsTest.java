/*
 * Drives the clan land-protection rules through NeoForge's event bus on a running test server and
 * checks each outcome per player. Every test starts from the same world built in start(): two
 * clans, one claim, an alliance, a blocked player and an admin in bypass, with pending messages
 * drained. Small helpers build an event for a position or entity, post it, and reduce the result
 * to a boolean. table() runs one helper for every name in WHO, so a whole row of outcomes is
 * compared as one string. The last group calls Protection's checks directly instead of going
 * through events.
 */
package com.galnetec.nutecclans.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClaimSavedData.Claim;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.ClanActionException;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.vehicle.ContainerEntity;
import net.minecraft.world.entity.vehicle.VehicleEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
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
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Red (leader Alice, recruit Bob) claims chunk 31,31 (x,z 496..511); Carol leads Blue, Red's ally
 *  with BREAK_BLOCKS; Dave is an outsider; Eve is blocked by Red; Root is an admin in bypass. */
class ProtectionEventsTest {
    /**
     * The order here fixes the order of every table() row, so expected strings always list Alice,
     * Bob, Carol, Dave, Eve, Root in that order.
     */
    static final List<String> WHO = List.of("Alice", "Bob", "Carol", "Dave", "Eve", "Root");
    /**
     * IN lies inside the claimed chunk 31,31, since 500 / 16 = 31. OUT, at x 480, falls in chunk
     * 30, which is unclaimed unless a test claims it.
     */
    static final BlockPos IN = new BlockPos(500, 64, 500), OUT = new BlockPos(480, 64, 500);
    /**
     * JUnit gives each test a fresh directory for the world save, so claims and placed blocks
     * never carry over between tests; the restart test reopens this same directory.
     */
    @TempDir
    Path world;
    Launcher l;
    MinecraftServer s;
    ServerLevel lv;

    /**
     * Bare concrete subclass so tests can spawn a tameable animal; a Carol-owned one stands in for
     * an ally's pet.
     */
    static class Horse extends AbstractHorse {
        Horse(Level level) { super(level); }
    }

    /**
     * Implements Enemy, so it is the hostile mob in the attack, griefing and spawn tests; the
     * villager and horse are the non-hostile counterparts.
     */
    static class Zombie extends Mob implements Enemy {
        Zombie(Level level) { super(level); }
    }

    /**
     * A vehicle that is also a ContainerEntity with zero slots; the entity test expects only Alice
     * and Root to interact with it.
     */
    static class ChestBoat extends VehicleEntity implements ContainerEntity {
        ChestBoat(Level level) { super(level); }
        public int getContainerSize() { return 0; }
        public ItemStack getItem(int slot) { return ItemStack.EMPTY; }
        public void setItem(int slot, ItemStack stack) {}
    }

    /**
     * The order matters: invites, the alliance and ally rights all need Red to exist, and
     * relationAction needs both clans.
     */
    @BeforeEach
    void start() throws Exception {
        l = new Launcher(world, false);
        s = l.server;
        lv = s.overworld();
        // Every player logs in at IN, so Alice's claim on the next lines takes the chunk
        // containing IN.
        for (String n : WHO) l.run("login " + n + " 500 64 500");
        l.run("Alice /clan create Red");
        l.run("Alice /clan claim");
        l.run("Alice /clan invite Bob");
        l.run("Bob /clan accept");
        l.run("Carol /clan create Blue");
        // The alliance takes two steps, a proposal from Red and an acceptance from Blue; the ally
        // right granted below then applies to Carol.
        ClanService.relationAction(s, id("Alice"), clan("Carol"), ClanService.RelationOp.PROPOSE_ALLY);
        ClanService.relationAction(s, id("Carol"), clan("Alice"), ClanService.RelationOp.ACCEPT);
        ClaimService.setAllyPermission(p("Alice"), RankPermission.BREAK_BLOCKS, true);
        ClaimService.blockPlayer(p("Alice"), "Eve");
        // Root is made an operator and then switches bypass on; bypass passes every event check
        // but not Protection.allowedOn, as the rights table shows.
        s.getPlayerList().op(p("Root").getGameProfile());
        l.run("Root /clanadmin bypass");
        // tick 0 is used throughout to collect pending player messages; draining them here leaves
        // later calls with only what each test caused.
        l.run("tick 0");
    }

    @AfterEach
    void stop() {
        l.stop();
    }

    ServerPlayer p(String name) {
        return l.player(name);
    }

    UUID id(String name) {
        return p(name).getUUID();
    }

    UUID clan(String member) {
        // orElseThrow fails the test for a player with no clan, so only Alice and Carol are
        // passed.
        return ClanSavedData.get(s).primaryClanOf(id(member)).orElseThrow().id();
    }

    void flag(LandFlag f) throws ClanActionException {
        // Every land option is set through Alice as Red's leader, always to true; setLandDefault
        // throws ClanActionException for an option the config does not allow.
        ClaimService.setLandDefault(p("Alice"), f, true);
    }

    /**
     * post returns the same event object, so callers read cancellation and results from it after
     * all listeners ran.
     */
    static <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    /**
     * Only for cancellable events; any other event would fail the cast.
     */
    static boolean ok(Event e) {
        return !((ICancellableEvent) e).isCanceled();
    }

    <E extends Entity> E at(E e, BlockPos pos) {
        // Centres the entity on the block column, keeps the block's y, and adds it to the level so
        // position checks find it.
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        lv.addFreshEntity(e);
        return e;
    }

    BlockPos put(int x, BlockState state) {
        // All test blocks sit at y 70, z 498, inside chunk 31 for x 496..511; x 495 and below is
        // outside Red's land.
        BlockPos pos = new BlockPos(x, 70, 498);
        lv.setBlockAndUpdate(pos, state);
        return pos;
    }

    boolean breaks(String who, BlockPos pos) {
        // Uses whatever is currently at pos, so crop age and chest state set by put() decide the
        // outcome.
        return ok(post(new BlockEvent.BreakEvent(lv, pos, lv.getBlockState(pos), p(who))));
    }

    /** The game sets the block, then posts; a canceled placement is undone. */
    boolean places(Entity who, BlockPos pos, BlockState state) {
        BlockSnapshot before = BlockSnapshot.create(lv.dimension(), lv, pos);
        lv.setBlockAndUpdate(pos, state);
        // The placed-against state is always stone; cases differ only in the new block and who
        // places it.
        boolean ok = ok(post(new BlockEvent.EntityPlaceEvent(before, Blocks.STONE.defaultBlockState(), who)));
        // Restoring the snapshot makes a denied placement leave the world unchanged, which later
        // assertions rely on: the half chest Carol fails to place at 501 is then placed by Alice.
        if (!ok) lv.setBlockAndUpdate(pos, before.getState());
        return ok;
    }

    PlayerInteractEvent.RightClickBlock click(String who, BlockPos pos, Direction face, Item held) {
        // A null item means an empty hand, so the click tests the block alone.
        p(who).setItemInHand(InteractionHand.MAIN_HAND, held == null ? ItemStack.EMPTY : new ItemStack(held));
        // The hit vector is zero; only pos and face matter, and the face decides where a held item
        // such as flint and steel would act.
        return post(new PlayerInteractEvent.RightClickBlock(p(who), InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(Vec3.ZERO, face, pos, false)));
    }

    boolean uses(String who, BlockPos pos) {
        var e = click(who, pos, Direction.UP, null);
        // Counts as used only if the event is not canceled and block use was not forced to FALSE;
        // a denial can leave the event itself uncanceled.
        return ok(e) && e.getUseBlock() != TriState.FALSE;
    }

    boolean picks(String who, ItemEntity item) {
        // Refusal is read from canPickup, where FALSE means refused, not from cancellation.
        return post(new ItemEntityPickupEvent.Pre(p(who), item)).canPickup() != TriState.FALSE;
    }

    boolean hits(Entity shooter, HitResult hit) {
        // A fresh projectile is spawned at IN for every call, whatever the target; only its owner
        // and the hit decide the result.
        Projectile arrow = at(new Projectile(lv) {}, IN);
        arrow.setOwner(shooter);
        boolean ok = ok(post(new ProjectileImpactEvent(arrow, hit)));
        // Ties the two outcomes together: a canceled impact must also have removed the arrow, and
        // an allowed one must leave it in place.
        assertEquals(ok, !arrow.isRemoved());
        return ok;
    }

    boolean hurts(Entity by, Entity victim) {
        // The victim is cast to LivingEntity, so only living victims can be passed; the attacker
        // is both direct and causing entity of a 2-point hit.
        return ok(post(new LivingIncomingDamageEvent((net.minecraft.world.entity.LivingEntity) victim,
                new DamageSource("mob", by, by), 2)));
    }

    /** Each player's outcome of {@code act}, as "Name=outcome" words. */
    static String table(Function<String, Object> act) {
        // Example: table(n -> breaks(n, stone)) yields "Alice=true Bob=false ... Root=true", one
        // word per player in WHO order.
        List<String> out = new ArrayList<>();
        for (String n : WHO) out.add(n + "=" + act.apply(n));
        return String.join(" ", out);
    }

    // ---------- 1. players on claimed land ----------

    @Test
    void breakingFollowsRanksAlliesFlagsAndBypassWithAThrottledRedMessage() throws Exception {
        // Four blocks at x 498..501: plain stone, a chest, ripe wheat at age 7 and unripe wheat at
        // age 0.
        BlockPos stone = put(498, Blocks.STONE.defaultBlockState());
        BlockPos chest = put(499, Blocks.CHEST.defaultBlockState());
        BlockPos ripe = put(500, Blocks.WHEAT.defaultBlockState().setValue(CropBlock.AGE, 7));
        BlockPos green = put(501, Blocks.WHEAT.defaultBlockState());
        // Bob's recruit rank lacks Break blocks, Carol passes through the ally BREAK_BLOCKS right,
        // and Root passes through bypass.
        assertEquals("Alice=true Bob=false Carol=true Dave=false Eve=false Root=true", table(n -> breaks(n, stone)));
        // Carol's ally right does not reach the chest, while Alice and Root still may break it.
        assertEquals("Alice=true Bob=false Carol=false Dave=false Eve=false Root=true", table(n -> breaks(n, chest)));
        assertEquals(ChatFormatting.RED.getColor(), p("Dave").actionBarMessages().get(0).getStyle().getColor());
        // Bob, Dave and Eve were each denied twice above, yet each gets one message, so repeated
        // denials are throttled; the texts differ for rank, ally and outsider denials.
        assertEquals(List.of("[Bob] Your rank is missing the permission: Break blocks",
                "[Carol] Red doesn't allow allies to do that here.", "[Dave] This land belongs to Red.",
                "[Eve] This land belongs to Red."), l.run("tick 0"));
        // PUBLIC_HARVEST lets an outsider break only the ripe crop.
        flag(LandFlag.PUBLIC_HARVEST);
        assertTrue(breaks("Dave", ripe));
        assertFalse(breaks("Dave", green) || breaks("Dave", stone));
        flag(LandFlag.PUBLIC_NATURAL);
        assertTrue(breaks("Dave", stone));
        // PUBLIC_NATURAL opens stone to Dave but not the chest, and Bob stays refused, so public
        // flags do not widen a member's rank.
        assertFalse(breaks("Dave", chest) || breaks("Bob", stone));
    }

    @Test
    void placingNeedsPlaceRightsLockManageOrAReplantableCrop() throws Exception {
        // Before allies get the place right, only Alice and Root can place; Carol's ally right
        // covers breaking, not placing.
        assertEquals("Alice=true Bob=false Carol=false Dave=false Eve=false Root=true",
                table(n -> places(p(n), new BlockPos(500, 70, 500), Blocks.STONE.defaultBlockState())));
        ClaimService.setAllyPermission(p("Alice"), RankPermission.PLACE_BLOCKS, true);
        BlockState chest = Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH);
        assertTrue(places(p("Alice"), new BlockPos(500, 70, 502), chest));
        // A north-facing right half at x 501 would join Alice's chest at 500. Carol may place a
        // separate chest at 504 but not this half, while Alice may.
        BlockState half = chest.setValue(ChestBlock.TYPE, ChestType.RIGHT);
        assertTrue(places(p("Carol"), new BlockPos(504, 70, 502), chest));
        assertFalse(places(p("Carol"), new BlockPos(501, 70, 502), half));
        assertTrue(places(p("Alice"), new BlockPos(501, 70, 502), half));
        BlockState wheat = Blocks.WHEAT.defaultBlockState();
        // Wheat is refused for Dave until PUBLIC_HARVEST; the flag then allows the crop but still
        // refuses stone.
        assertFalse(places(p("Dave"), new BlockPos(502, 70, 504), wheat));
        flag(LandFlag.PUBLIC_HARVEST);
        assertTrue(places(p("Dave"), new BlockPos(502, 70, 504), wheat));
        assertFalse(places(p("Dave"), new BlockPos(503, 70, 504), Blocks.STONE.defaultBlockState()));
    }

    @Test
    void rightClicksByBlockKindHeldItemAndBerryHarvest() throws Exception {
        // Seven blocks at x 498..504: door, lever, bed, crafting table, chest, stone and ender
        // chest. Each row of + and - follows that order.
        List<BlockPos> row = List.of(put(498, Blocks.OAK_DOOR.defaultBlockState()), put(499, Blocks.LEVER.defaultBlockState()),
                put(500, Blocks.RED_BED.defaultBlockState()), put(501, Blocks.CRAFTING_TABLE.defaultBlockState()),
                put(502, Blocks.CHEST.defaultBlockState()), put(503, Blocks.STONE.defaultBlockState()),
                put(504, Blocks.ENDER_CHEST.defaultBlockState()));
        Function<String, Object> uses = n -> row.stream().map(pos -> uses(n, pos) ? "+" : "-").reduce("", String::concat);
        // Bob and Carol may use the door, bed and crafting table but not the lever, chest or
        // stone; outsiders may use only the ender chest.
        assertEquals("Alice=+++++++ Bob=+-++--+ Carol=+-++--+ Dave=------+ Eve=------+ Root=+++++++", table(uses));
        flag(LandFlag.PUBLIC_DOORS);
        // PUBLIC_DOORS opens both the door and the lever to Dave.
        assertEquals("++----+", uses.apply("Dave"));
        var door = click("Bob", row.get(0), Direction.UP, Items.WATER_BUCKET);
        // Holding a bucket, Bob may still open the door, but item use is FALSE, so no water
        // reaches Red's land.
        assertTrue(ok(door) && door.getUseBlock() == TriState.DEFAULT && door.getUseItem() == TriState.FALSE);
        BlockPos outside = new BlockPos(495, 70, 498);
        // Clicking x 495 on its east face acts on x 496, inside the claim, so fire is refused; the
        // west face acts on x 494 outside and stays DEFAULT.
        assertEquals(TriState.FALSE, click("Dave", outside, Direction.EAST, Items.FLINT_AND_STEEL).getUseItem());
        assertEquals(TriState.DEFAULT, click("Dave", outside, Direction.WEST, Items.FLINT_AND_STEEL).getUseItem());
        BlockState bush = Blocks.SWEET_BERRY_BUSH.defaultBlockState();
        // Age 3 is the ripe bush. Both bushes stay closed to Dave until PUBLIC_HARVEST, which then
        // opens only the ripe one.
        BlockPos ripe = put(505, bush.setValue(SweetBerryBushBlock.AGE, 3)), young = put(506, bush);
        assertFalse(uses("Dave", ripe));
        flag(LandFlag.PUBLIC_HARVEST);
        assertTrue(uses("Dave", ripe));
        assertFalse(uses("Dave", young));
    }

    @Test
    void bucketsToolsBoneMealAndTrampling() {
        // Solid ground under IN gives the bucket a target block inside the claim.
        lv.setBlockAndUpdate(IN.below(), Blocks.STONE.defaultBlockState());
        Function<String, Object> bucket = n -> {
            // Looking straight down aims the bucket at the block under the player at IN.
            p(n).setXRot(90);
            p(n).setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
            var e = post(new PlayerInteractEvent.RightClickItem(p(n), InteractionHand.MAIN_HAND));
            // Denied clicks report their cancellation result, printed as FAIL.
            return ok(e) ? "ok" : e.getCancellationResult();
        };
        assertEquals("Alice=ok Bob=FAIL Carol=FAIL Dave=FAIL Eve=FAIL Root=ok", table(bucket));
        BlockState dirt = Blocks.DIRT.defaultBlockState();
        assertEquals("Alice=true Bob=false Carol=false Dave=false Eve=false Root=true",
                table(n -> ok(post(new BlockEvent.BlockToolModificationEvent(lv, IN.below(), dirt, p(n), false)))));
        // The same event for Dave with the final argument true is not canceled.
        assertTrue(ok(post(new BlockEvent.BlockToolModificationEvent(lv, IN.below(), dirt, p("Dave"), true))));
        assertEquals("Alice=true Bob=false Carol=false Dave=false Eve=false Root=true", table(n -> ok(post(
                new BonemealEvent(p(n), lv, IN, Blocks.WHEAT.defaultBlockState(), new ItemStack(Items.BONE_MEAL))))));
        BlockState farmland = Blocks.FARMLAND.defaultBlockState();
        // Trampling follows breaking rights, so Carol, the ally with BREAK_BLOCKS, may trample.
        assertEquals("Alice=true Bob=false Carol=true Dave=false Eve=false Root=true",
                table(n -> ok(post(new BlockEvent.FarmlandTrampleEvent(lv, IN, farmland, 2, p(n))))));
        Zombie zombie = at(new Zombie(lv), IN);
        // A mob trampling farmland is refused on the claim and allowed at OUT.
        assertFalse(ok(post(new BlockEvent.FarmlandTrampleEvent(lv, IN, farmland, 2, zombie))));
        assertTrue(ok(post(new BlockEvent.FarmlandTrampleEvent(lv, OUT, farmland, 2, zombie))));
    }

    @Test
    void entitiesInteractionAttacksDamageAndProjectiles() {
        Horse horse = at(new Horse(lv), IN);
        Zombie zombie = at(new Zombie(lv), IN);
        // Targets, in + order: horse, chest boat, armor stand, villager.
        List<Entity> targets = List.of(horse, at(new ChestBoat(lv), IN), at(new ArmorStand(lv), IN), at(new Villager(lv), IN));
        // Members and the ally may handle the horse and villager; the chest boat and armor stand
        // stay with Alice and Root; outsiders get only the villager.
        assertEquals("Alice=++++ Bob=+--+ Carol=+--+ Dave=---+ Eve=---+ Root=++++", table(n -> targets.stream()
                .map(t -> ok(post(new PlayerInteractEvent.EntityInteract(p(n), InteractionHand.MAIN_HAND, t))) ? "+" : "-")
                .reduce("", String::concat)));
        assertEquals("Alice=true Bob=false Carol=false Dave=false Eve=false Root=true",
                table(n -> ok(post(new AttackEntityEvent(p(n), horse)))));
        // Dave may attack the hostile zombie on the claim although he may not attack the horse.
        assertTrue(ok(post(new AttackEntityEvent(p("Dave"), zombie))));
        // Each player attacks Bob, and Bob attacks Alice: clan mates and the ally are refused,
        // while outsiders and bypassed Root are not.
        assertEquals("Alice=false Bob=false Carol=false Dave=true Eve=true Root=true",
                table(n -> ok(post(new AttackEntityEvent(p(n), p(n.equals("Bob") ? "Alice" : "Bob"))))));
        // The refusal message goes to the attacker, here Alice.
        assertTrue(l.run("tick 0").contains("[Alice] You can't hurt your own members or allies."));
        Horse pet = at(new Horse(lv), OUT);
        pet.setOwnerUUID(id("Carol"));
        // The ally's pet may not hurt Red's Bob or the claim's horse, and Dave may not hurt that
        // horse either.
        assertFalse(hurts(pet, p("Bob")) || hurts(pet, horse) || hurts(p("Dave"), horse));
        // The pet may hurt outsider Dave, the zombie may hurt Bob, and Alice may hurt her own
        // claim's horse.
        assertTrue(hurts(pet, p("Dave")) && hurts(zombie, p("Bob")) && hurts(p("Alice"), horse));
        // Projectiles follow the same rules as direct hits; an arrow from Dave landing on a block
        // in the claim is also refused.
        assertFalse(hits(p("Dave"), new EntityHitResult(horse)) || hits(pet, new EntityHitResult(p("Alice"))));
        assertFalse(hits(p("Dave"), new BlockHitResult(Vec3.ZERO, Direction.UP, IN, false)));
        assertTrue(hits(p("Dave"), new EntityHitResult(zombie)) && hits(p("Alice"), new EntityHitResult(horse)));
    }

    @Test
    void pickupsAndDeathDrops() throws Exception {
        // Thrown by Alice, so her clan and Root may pick it up, but ally Carol, lacking the pickup
        // right, may not.
        ItemEntity aliceDrop = at(new ItemEntity(lv, 0, 0, 0, new ItemStack(Items.DIAMOND)), IN);
        aliceDrop.setThrower(p("Alice"));
        assertEquals("Alice=true Bob=true Carol=false Dave=false Eve=false Root=true", table(n -> picks(n, aliceDrop)));
        ItemEntity loose = at(new ItemEntity(lv, 0, 0, 0, new ItemStack(Items.DIRT)), IN);
        // On Dave's death the unowned dirt becomes Dave's, while Alice's diamond keeps its owner.
        post(new LivingDropsEvent(p("Dave"), new DamageSource("fall", null, null), List.of(loose, aliceDrop)));
        assertEquals(p("Dave"), loose.getOwner());
        assertEquals(p("Alice"), aliceDrop.getOwner());
        // Owning the item lets Dave take his own drop from Red's land.
        assertTrue(picks("Dave", loose));
        flag(LandFlag.PUBLIC_PICKUP);
        assertTrue(picks("Dave", aliceDrop));
        // Eve stays refused under PUBLIC_PICKUP because Red has blocked her.
        assertFalse(picks("Eve", aliceDrop));
    }

    // ---------- 2. the world ----------

    @Test
    void explosionsSpareClaimsUnlessAllowedAndGuardedContainersAlways() throws Exception {
        BlockPos stone = put(498, Blocks.STONE.defaultBlockState()), outside = new BlockPos(480, 70, 498);
        BlockPos chest = new BlockPos(499, 70, 498);
        // Unlike the stone, the chest goes in through the placement event by Alice.
        places(p("Alice"), chest, Blocks.CHEST.defaultBlockState());
        Horse horse = at(new Horse(lv), IN);
        Zombie zombie = at(new Zombie(lv), IN);
        Function<Boolean, String> blast = blocks -> {
            // New mutable lists on each call, since the event leaves only unprotected entries in
            // them.
            var e = post(new ExplosionEvent.Detonate(lv, new ArrayList<>(List.of(stone, chest, outside)),
                    new ArrayList<>(List.of(horse, zombie, p("Dave")))));
            return (blocks ? e.getAffectedBlocks() : e.getAffectedEntities()).toString();
        };
        // Only the unclaimed position stays in the blast; the claimed stone and the chest are
        // dropped.
        assertEquals(List.of(outside).toString(), blast.apply(true));
        // The horse on the claim is spared; the hostile zombie and outsider Dave are not.
        assertEquals(List.of(zombie, p("Dave")).toString(), blast.apply(false));
        ClanConfig.PROTECT_EXPLOSIONS.set(false);
        // With claim explosion protection off, the stone is exposed again but the chest stays
        // protected.
        assertEquals(List.of(stone, outside).toString(), blast.apply(true));
        ClanConfig.PROTECT_EXPLOSIONS.set(true);
        flag(LandFlag.ALLOW_EXPLOSIONS);
        // ALLOW_EXPLOSIONS also exposes the stone and every entity, but still not the chest.
        assertEquals(List.of(stone, outside).toString(), blast.apply(true));
        assertEquals(List.of(horse, zombie, p("Dave")).toString(), blast.apply(false));
    }

    @Test
    void fireFluidsAndPistonsStayOutOfClaims() throws Exception {
        // edgeOut at x 495 is just outside chunk 31; edgeIn at 496 is the claim's first column.
        BlockPos edgeOut = new BlockPos(495, 70, 498), edgeIn = edgeOut.relative(Direction.EAST);
        BlockState water = Blocks.WATER.defaultBlockState(), fire = Blocks.FIRE.defaultBlockState();
        // Three stones at x 493..495 for a piston at 492 pushing east, and one at 500 for a piston
        // at 499.
        put(493, Blocks.STONE.defaultBlockState());
        put(494, Blocks.STONE.defaultBlockState());
        put(495, Blocks.STONE.defaultBlockState());
        put(500, Blocks.STONE.defaultBlockState());
        Function<BlockPos, Boolean> piston = at -> ok(post(new PistonEvent.Pre(lv, at, Direction.EAST, PistonEvent.PistonMoveType.EXTEND)));
        // In order: water into the claim, water within it, fire within it, fire out of it, a push
        // moving the stone at 495 into 496, and a push wholly inside.
        String before = List.of(ok(post(new BlockEvent.FluidPlaceBlockEvent(lv, edgeIn, edgeOut, water))),
                ok(post(new BlockEvent.FluidPlaceBlockEvent(lv, edgeIn.relative(Direction.EAST), edgeIn, water))),
                ok(post(new BlockEvent.FluidPlaceBlockEvent(lv, edgeIn, edgeIn.relative(Direction.EAST), fire))),
                ok(post(new BlockEvent.FluidPlaceBlockEvent(lv, edgeOut, edgeIn, fire))),
                piston.apply(new BlockPos(492, 70, 498)), piston.apply(new BlockPos(499, 70, 498))).toString();
        // Crossing into the claim is refused, while flow within it or outward is allowed, except
        // fire, which is refused even with both ends inside.
        assertEquals("[false, true, false, true, false, true]", before);
        flag(LandFlag.ALLOW_FLUIDS);
        flag(LandFlag.ALLOW_FIRE);
        flag(LandFlag.ALLOW_PISTONS);
        // With all three flags set, each case refused before is now allowed.
        assertTrue(ok(post(new BlockEvent.FluidPlaceBlockEvent(lv, edgeIn, edgeOut, water)))
                && ok(post(new BlockEvent.FluidPlaceBlockEvent(lv, edgeIn, edgeIn.relative(Direction.EAST), fire)))
                && piston.apply(new BlockPos(492, 70, 498)));
    }

    @Test
    void mobGriefingAndHostileSpawnsOnClaims() throws Exception {
        Zombie inside = at(new Zombie(lv), IN), outside = at(new Zombie(lv), OUT);
        Function<Entity, Boolean> griefs = e -> post(new EntityMobGriefingEvent(lv, e, true)).canGrief();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // Only the zombie standing on the claim is refused; the one at OUT and a villager on the
        // claim keep griefing.
        assertEquals("[false, true, true]", List.of(griefs.apply(inside), griefs.apply(outside),
                griefs.apply(at(new Villager(lv), IN))).toString());
        // The block's position decides: a zombie outside may not destroy a block in the claim, and
        // one inside may destroy a block outside.
        assertFalse(ok(post(new LivingDestroyBlockEvent(outside, IN, stone))));
        assertTrue(ok(post(new LivingDestroyBlockEvent(inside, OUT, stone))));
        // A mob placing a block on the claim is refused.
        assertFalse(places(inside, IN.relative(Direction.UP, 6), stone));
        Function<Mob, Object> spawn = m -> post(new MobSpawnEvent.PositionCheck(m, lv, MobSpawnType.NATURAL)).getResult();
        assertEquals("DEFAULT", spawn.apply(inside).toString());
        flag(LandFlag.NO_MOB_SPAWN);
        // NO_MOB_SPAWN refuses only the natural hostile spawn on the claim; spawns at OUT, a horse
        // on the claim and a spawner spawn stay DEFAULT.
        assertEquals("[FAIL, DEFAULT, DEFAULT, DEFAULT]", List.of(spawn.apply(inside), spawn.apply(outside),
                spawn.apply(at(new Horse(lv), IN)),
                post(new MobSpawnEvent.PositionCheck(inside, lv, MobSpawnType.SPAWNER)).getResult()).toString());
        flag(LandFlag.ALLOW_MOB_GRIEFING);
        // ALLOW_MOB_GRIEFING lifts both the griefing refusal and the block destruction refusal.
        assertTrue(griefs.apply(inside) && ok(post(new LivingDestroyBlockEvent(outside, IN, stone))));
    }

    // ---------- 3. keep-out, 4. territory, 5. placed blocks ----------

    @Test
    void keepOutPushesOverTheBorderOrOntoTheNearestAllowedSurface() throws Exception {
        flag(LandFlag.KEEP_OUT);
        for (String n : WHO) l.run("move " + n + " 497 64 505");
        List<String> out = l.run("tick");
        // Members and Root stay put; Carol, Dave and Eve are pushed to x 495.3, 0.7 past the
        // border at 496.
        assertEquals("Alice=497.0 Bob=497.0 Carol=495.3 Dave=495.3 Eve=495.3 Root=497.0", table(n -> p(n).getX()));
        // Eve gets the blocked message instead of the keep-out one; members and Root get none.
        assertEquals(List.of("[Carol] Red keeps outsiders off its land.", "[Dave] Red keeps outsiders off its land.",
                "[Eve] Red has blocked you from its land."), out);
        // With allies allowed to enter, Carol stays. Dave is not pushed during the next five ticks
        // either, only on the tick after.
        ClaimService.setAlliesEnter(p("Alice"), true);
        l.run("move Carol 497 64 505");
        l.run("move Dave 497 64 505");
        l.run("tick 5");
        assertEquals(497.0, p("Carol").getX());
        assertEquals(497.0, p("Dave").getX());
        l.run("tick");
        assertEquals(495.3, p("Dave").getX(), 1e-9);
        // Stone at z 512, one block past the claim's south edge at 511, gives Dave a surface to
        // land on.
        lv.setBlockAndUpdate(new BlockPos(505, 70, 512), Blocks.STONE.defaultBlockState());
        l.run("move Dave 505 64 505");
        l.run("tick 6");
        // From 505,64,505 the south edge is 7 blocks away against about 10 to the west border, and
        // Dave lands on top of that stone at y 71.
        assertEquals(new Vec3(505, 71, 512.5), p("Dave").position());
    }

    @Test
    void territoryTitlesPerOwnerAndMode() throws Exception {
        // Starting everyone in the wilderness makes the next move into the claim a territory
        // change.
        for (String n : WHO) l.run("move " + n + " 480 64 500");
        l.run("tick");
        l.run("move Bob 500 64 500");
        l.run("move Carol 500 64 500");
        l.run("move Dave 500 64 500");
        // The colour is set before the tick, and the title Dave receives carries it.
        ClanService.setColor(s, id("Alice"), 0x3366FF);
        s.tickServer();
        assertEquals(0x3366FF, p("Dave").connection.sentPackets().stream().filter(ClientboundSetTitleTextPacket.class::isInstance)
                .map(t -> ((ClientboundSetTitleTextPacket) t).text().getStyle().getColor()).findFirst().orElseThrow());
        // Each entering player gets a relation line and then the clan name; Dave's relation line
        // is empty.
        assertEquals(List.of("[Bob] Your land", "[Bob] Red", "[Carol] Allied land", "[Carol] Red", "[Dave] ", "[Dave] Red"),
                l.run("tick 0"));
        // Root is at 480,64,500 after the earlier move, so chunk 30 becomes server land.
        l.run("Root /clanadmin adminclaim");
        ClanConfig.TERRITORY_MESSAGES.set(ClanConfig.TerritoryMessages.ACTIONBAR);
        // x 485 is in chunk 30, the server land; x 470, in chunk 29, is wilderness.
        l.run("move Dave 485 64 500");
        assertEquals(List.of("[Dave] Entering Server Land"), l.run("tick"));
        l.run("move Dave 470 64 500");
        assertEquals(List.of("[Dave] Entering Wilderness"), l.run("tick"));
        // With territory messages OFF, entering Red's land sends nothing.
        ClanConfig.TERRITORY_MESSAGES.set(ClanConfig.TerritoryMessages.OFF);
        l.run("move Dave 500 64 500");
        assertEquals(List.of(), l.run("tick"));
    }

    @Test
    void placedBlocksStayProtectedFromOutsidersAcrossARestart() throws Exception {
        flag(LandFlag.PUBLIC_NATURAL);
        // natural goes in through put(), with no placement event; built goes in through places()
        // by Alice.
        BlockPos natural = put(498, Blocks.STONE.defaultBlockState()), built = new BlockPos(499, 70, 498);
        assertTrue(places(p("Alice"), built, Blocks.STONE.defaultBlockState()));
        assertTrue(breaks("Dave", natural));
        // PUBLIC_NATURAL lets Dave break the stone set by put() but not the one Alice placed.
        assertFalse(breaks("Dave", built));
        l.stop();
        // Restarting on the same world directory reloads the save; only Dave logs back in, at IN.
        l = new Launcher(world, false);
        lv = l.server.overworld();
        l.run("login Dave 500 64 500");
        // The block and its placed status both survive, so Dave still may not break it.
        assertEquals(Blocks.STONE, lv.getBlockState(built).getBlock());
        assertFalse(breaks("Dave", built));
        assertTrue(breaks("Dave", natural));
    }

    // ---------- the rules these rest on ----------

    String rights(Claim claim) {
        // Six permissions, one + or - each, in the order break, place, doors, redstone, pickup,
        // containers.
        List<RankPermission> perms = List.of(RankPermission.BREAK_BLOCKS, RankPermission.PLACE_BLOCKS,
                RankPermission.USE_DOORS, RankPermission.USE_REDSTONE, RankPermission.PICKUP_ITEMS, RankPermission.OPEN_CONTAINERS);
        return table(n -> perms.stream().map(r -> Protection.allowedOn(p(n), claim, r) ? "+" : "-").reduce("", String::concat));
    }

    @Test
    void allowedOnPerRelationRankPublicFlagAndServerLand() throws Exception {
        Claim claim = Protection.claimAt(lv, IN);
        // Root has no rights here, because allowedOn does not apply the admin bypass while can()
        // does.
        assertEquals("Alice=++++++ Bob=--+-+- Carol=+-+--- Dave=------ Eve=------ Root=------", rights(claim));
        flag(LandFlag.PUBLIC_PLACE);
        flag(LandFlag.PUBLIC_DOORS);
        flag(LandFlag.PUBLIC_PICKUP);
        // Public place, doors and pickup give non-members place, doors, redstone and pickup.
        // Blocked Eve gains nothing, and Bob's rank is not widened.
        assertEquals("Alice=++++++ Bob=--+-+- Carol=+++++- Dave=-++++- Eve=------ Root=-++++-", rights(claim));
        l.run("Alice /clan setrank Bob Member");
        ClanService.relationAction(s, id("Alice"), clan("Carol"), ClanService.RelationOp.END);
        // As a Member Bob has all six; with the alliance ended, Carol loses break and falls to
        // Dave's public rights.
        assertEquals("Alice=++++++ Bob=++++++ Carol=-++++- Dave=-++++- Eve=------ Root=-++++-", rights(claim));
        l.run("move Root 480 64 500");
        l.run("Root /clanadmin adminclaim");
        Claim server = Protection.claimAt(lv, OUT);
        // Through allowedOn no player has any right on server land, not even Root.
        assertEquals("Alice=------ Bob=------ Carol=------ Dave=------ Eve=------ Root=------", rights(server));
        // can() grants Root through bypass and refuses Dave on Red's land.
        assertTrue(Protection.can(p("Root"), OUT, RankPermission.PLACE_BLOCKS));
        assertFalse(Protection.can(p("Dave"), IN, RankPermission.BREAK_BLOCKS));
        ClanConfig.PROTECT_BUILDING.set(false);
        // With PROTECT_BUILDING off, can() allows Dave on both Red's land and server land.
        assertTrue(Protection.can(p("Dave"), IN, RankPermission.BREAK_BLOCKS) && Protection.can(p("Dave"), OUT, RankPermission.PLACE_BLOCKS));
    }

    @Test
    void landOptionsCountAndSwitchOnOnlyWhileTheConfigAllowsThem() throws Exception {
        Claim claim = Protection.claimAt(lv, IN);
        flag(LandFlag.PUBLIC_PLACE);
        assertTrue(Protection.can(p("Dave"), IN, RankPermission.PLACE_BLOCKS));
        // Limiting allowed options to keep_out makes flag() read PUBLIC_PLACE as off although it
        // was set, and can() follows it.
        ClanConfig.ALLOWED_LAND_OPTIONS.set(List.of("keep_out"));
        assertFalse(Protection.flag(s, claim, LandFlag.PUBLIC_PLACE) || Protection.can(p("Dave"), IN, RankPermission.PLACE_BLOCKS));
        // Turning on an option outside the list throws.
        assertThrows(ClanActionException.class, () -> flag(LandFlag.PUBLIC_NATURAL));
        // Turning an option off is still accepted.
        ClaimService.setLandDefault(p("Alice"), LandFlag.PUBLIC_PLACE, false);
        flag(LandFlag.KEEP_OUT);
        assertTrue(Protection.flag(s, claim, LandFlag.KEEP_OUT));
        // Allowing public_place again does not revive it, since it was switched off above, so the
        // stored value changed, not only the config.
        ClanConfig.ALLOWED_LAND_OPTIONS.set(List.of("keep_out", "public_place"));
        assertFalse(Protection.flag(s, claim, LandFlag.PUBLIC_PLACE));
    }

    @Test
    void crossingBlockedOnlyIntoAnotherOwnersLandWithoutTheFlag() throws Exception {
        // Carol claims chunk 33 for Blue at x 540, and Alice claims a second Red chunk, 36, at x
        // 580.
        l.run("move Carol 540 64 500");
        l.run("Carol /clan claim");
        l.run("move Alice 580 64 500");
        l.run("Alice /clan claim");
        BlockPos red2 = new BlockPos(580, 64, 500), blue = new BlockPos(540, 64, 500);
        // Cases: wilderness into Red, Red out to wilderness, Red into Red's other chunk, Blue into
        // Red, Red into Blue.
        Function<Boolean, String> cross = on -> List.of(
                Protection.crossingBlocked(lv, OUT, IN, on, LandFlag.ALLOW_FLUIDS), Protection.crossingBlocked(lv, IN, OUT, on, LandFlag.ALLOW_FLUIDS),
                Protection.crossingBlocked(lv, IN, red2, on, LandFlag.ALLOW_FLUIDS), Protection.crossingBlocked(lv, blue, IN, on, LandFlag.ALLOW_FLUIDS),
                Protection.crossingBlocked(lv, IN, blue, on, LandFlag.ALLOW_FLUIDS)).toString();
        // With protection on, only crossings into another owner's land are blocked: wilderness
        // into Red, Blue into Red, Red into Blue.
        assertEquals("[true, false, false, true, true]", cross.apply(true));
        // Passing false as the fourth argument clears every case.
        assertEquals("[false, false, false, false, false]", cross.apply(false));
        flag(LandFlag.ALLOW_FLUIDS);
        // Red's ALLOW_FLUIDS opens crossings into Red, but Blue lacks the flag, so Red into Blue
        // stays blocked: the destination's flag decides.
        assertEquals("[false, false, false, false, true]", cross.apply(true));
    }

    @Test
    void friendlyFireBetweenClanMatesAndAlliesOnly() throws Exception {
        // Each pair is written attacker>victim.
        Function<String, Boolean> pvp = pair -> Protection.pvpBlocked(p(pair.split(">")[0]), p(pair.split(">")[1]));
        Function<String, String> all = pairs -> java.util.Arrays.stream(pairs.split(" ")).map(pvp).toList().toString();
        // Mates and allies are blocked both ways; outsiders and self-hits are not.
        assertEquals("[true, true, true, true, false, false, false]", all.apply("Alice>Bob Bob>Alice Alice>Carol Carol>Bob Alice>Dave Dave>Alice Alice>Alice"));
        // Bypass applies per attacker: Alice may now hit Bob, but Bob still may not hit Alice.
        Protection.toggleBypass(id("Alice"));
        assertEquals("[false, true]", all.apply("Alice>Bob Bob>Alice"));
        // After Blue ends the alliance, Carol and Bob may hit each other.
        ClanService.relationAction(s, id("Carol"), clan("Alice"), ClanService.RelationOp.END);
        assertEquals("[false, false]", all.apply("Carol>Bob Bob>Carol"));
        // With NO_FRIENDLY_FIRE off, even clan mates may hit each other.
        ClanConfig.NO_FRIENDLY_FIRE.set(false);
        assertEquals("[false]", all.apply("Bob>Alice"));
    }
}
