/*
 * Exercises container locks end to end on a launched server. The helpers post the same NeoForge
 * events and menu calls the game would: placement, right click, and menu clicks as the mixin wraps
 * them. The tests then read the lock stored on the block entity, the Rights that Locks computes,
 * and the ContainerInfoData or LogsData payloads the players received last. Each test builds a
 * fresh world in a temporary directory, usually with red() or factions() setting up clans first.
 * Some tests restart the Launcher on the same directory to check what was saved.
 */
package com.galnetec.nutecclans.containers;

import static com.galnetec.nutecclans.containers.ContainerLock.Mode.*;
import static org.junit.jupiter.api.Assertions.*;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.AuditLogData;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.network.ContainerInfoData;
import com.galnetec.nutecclans.network.LogsData;
import com.galnetec.nutecclans.protection.Protection;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The container lock jobs, through the events and payloads as the game and the client deliver them. */
class ContainerLocksTest {
    /**
     * A fresh world directory for each test; the server config and the saved data files are
     * written under it, and a restarted Launcher reopens the same one.
     */
    @TempDir
    Path world;
    /**
     * Set by red() or reassigned after a restart, so stop() sees whichever server the test ended
     * with.
     */
    Launcher l;

    @AfterEach
    void stop() {
        // Stops only a server that is still running, because a test may already have stopped it
        // itself.
        if (l.server.isRunning()) l.stop();
    }

    /**
     * A fixed facing keeps the LEFT and RIGHT halves, which the tests set one block apart on x,
     * lined up as one pair.
     */
    static BlockState chest(ChestType type) {
        return Blocks.CHEST.defaultBlockState().setValue(ChestBlock.FACING, Direction.NORTH).setValue(ChestBlock.TYPE, type);
    }

    ServerLevel level() {
        return l.server.overworld();
    }

    /**
     * Writes the server config into the world directory; it must run before red() creates the
     * Launcher, or the server starts without these values.
     */
    void config(String toml) throws Exception {
        java.nio.file.Files.createDirectories(world.resolve("serverconfig"));
        java.nio.file.Files.writeString(world.resolve("serverconfig/nutecclans-server.toml"), toml);
    }

    /** Alice founds Red on the chunk at 500/500; the others log in there and join. */
    void red(boolean client, String... members) throws Exception {
        // The client flag goes to the Launcher; tests that send payloads through
        // PacketDistributor.sendToServer pass true. Members log in at the same spot before Alice,
        // so they stand in the chunk she is about to claim.
        l = new Launcher(world, client);
        for (String m : members) l.run("login " + m + " 500 64 500");
        l.run("login Alice 500 64 500");
        l.run("Alice /clan create Red");
        l.run("Alice /clan claim");
        // Invites go by online name, so every member must have logged in above; each joins at the
        // starting rank, which later tests raise with setrank.
        for (String m : members) {
            l.run("Alice /clan invite " + m);
            l.run(m + " /clan accept");
        }
    }

    UUID redId() {
        // After red() Alice's primary clan is Red, so this is Red's id.
        return ClanSavedData.get(l.server).primaryClanOf(l.player("Alice").getUUID()).get().id();
    }

    /** The game's placement: the state goes in, then the event; a canceled one is undone. */
    boolean place(String who, BlockPos pos, BlockState state) {
        // The snapshot is taken before setBlock so that a canceled event can put the earlier state
        // back; flag 3 updates neighbours and sends the change to clients, as a player's placement
        // does.
        BlockSnapshot before = BlockSnapshot.create(level().dimension(), level(), pos);
        level().setBlock(pos, state, 3);
        // The same placed-against block is used for every placement; ok is true unless a handler
        // canceled the event.
        boolean ok = !NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, Blocks.STONE.defaultBlockState(), l.player(who))).isCanceled();
        if (!ok) level().setBlock(pos, before.getState(), 3);
        return ok;
    }

    /** The game's right click on a chest (any screen closed first): the event, then the chest's menu unless the block use was refused. */
    AbstractContainerMenu open(String who, BlockPos pos) {
        ServerPlayer p = l.player(who);
        // Closing first makes containerMenu fall back to the inventory menu, so the menu returned
        // below is the one opened here and not one left over from an earlier call.
        p.closeContainer();
        // The hit lands on the centre of the top face; the lock checks, and the pinning of a lock
        // on first open, run in this event before any menu exists.
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(p, InteractionHand.MAIN_HAND, pos,
                new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false)));
        // A canceled event or a refused block use means the chest does not open, so callers get
        // null instead of a menu.
        if (click.isCanceled() || click.getUseBlock() == TriState.FALSE) return null;
        Container c = (Container) level().getBlockEntity(pos);
        // The ChestMenu is built directly over the block entity's container instead of going
        // through the block.
        p.openMenu(new MenuProvider() {
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player pl) {
                return new ChestMenu(id, inv, c);
            }

            public Component getDisplayName() {
                return Component.literal("Chest");
            }
        });
        // openMenu makes the new menu the player's containerMenu, which click() later reads
        // together with its containerId.
        return p.containerMenu;
    }

    /** What the menu mixin does around a click. */
    void click(String who, int slot, int button, ClickType type) {
        ServerPlayer p = l.player(who);
        AbstractContainerMenu m = p.containerMenu;
        // The session is found by the player and the menu id, so it belongs to the chest opened
        // last through open().
        Locks.Session s = Locks.session(p, m.containerId);
        if (!MenuGuard.allowed(m, s, slot, type)) {
            // A refused click changes nothing and resends the whole menu, so the client's view
            // returns to the server's.
            m.sendAllDataToRemote();
            return;
        }
        // The snapshot taken before the click lets logChanges compare the slots before and after
        // and log the difference as ADDED or TOOK.
        List<ItemStack> before = Locks.snapshot(s.container());
        m.clicked(slot, button, type, p);
        Locks.logChanges(p, s, before);
    }

    <T> T last(String who, Class<T> type) {
        List<?> got = l.player(who).receivedPayloads();
        // Scans from the newest payload backwards so that the most recent one of the wanted type
        // wins; null when the player got none.
        for (int i = got.size() - 1; i >= 0; i--) if (type.isInstance(got.get(i))) return type.cast(got.get(i));
        return null;
    }

    static String line(ContainerInfoData.LogLine e) {
        // The action arrives as an ordinal and is turned back into its enum name, so a line reads
        // "Alice ADDED 8 minecraft:dirt"; a PLACED line has count 0 and an empty item.
        return e.name() + " " + ContainerLogData.Action.values()[e.action()] + " " + e.count() + " " + e.item();
    }

    @Test
    void placedAndFirstOpenedContainersGetTheirLocks() throws Exception {
        red(false);
        // Bob stands at 600/600, outside Red's claim, so his chest gets the lock of an unclaimed
        // spot.
        l.run("login Bob 600 64 600");
        BlockPos a = new BlockPos(500, 64, 502), w = new BlockPos(600, 64, 600), raw = new BlockPos(504, 64, 502);
        UUID alice = l.player("Alice").getUUID(), bob = l.player("Bob").getUUID();
        assertTrue(place("Alice", a, chest(ChestType.SINGLE)));
        ContainerLock lock = Locks.lockAt(level(), a);
        // Inside Red's claim, Alice's chest is owned by her, tied to Red and starts in CLAN mode.
        assertEquals(List.of(alice, redId(), CLAN), List.of(lock.owner(), lock.clan().get(), lock.mode()));

        place("Bob", w, chest(ChestType.SINGLE));
        ContainerLock bobs = Locks.lockAt(level(), w);
        // Outside any claim and without a clan, Bob's chest is PUBLIC and has no clan.
        assertEquals(List.of(bob, PUBLIC), List.of(bobs.owner(), bobs.mode()));
        assertTrue(bobs.clan().isEmpty());
        // Once w is a LEFT half, the RIGHT half Alice places beside it carries the same lock as
        // Bob's half, even though she placed it.
        level().setBlock(w, chest(ChestType.LEFT), 3);
        assertTrue(place("Alice", w.offset(1, 0, 0), chest(ChestType.RIGHT)));
        assertEquals(bobs, level().getBlockEntity(w.offset(1, 0, 0)).getData(ContainerLock.LOCK));

        // setBlock posts no placement event, so raw has no lock until Alice's first open pins one,
        // owned by her in CLAN mode.
        level().setBlock(raw, chest(ChestType.SINGLE), 3);
        assertNull(Locks.lockAt(level(), raw));
        assertNotNull(open("Alice", raw));
        assertEquals(List.of(alice, CLAN), List.of(Locks.lockAt(level(), raw).owner(), Locks.lockAt(level(), raw).mode()));

        BlockPos ender = new BlockPos(506, 64, 502);
        assertTrue(place("Alice", ender, Blocks.ENDER_CHEST.defaultBlockState()));
        // An ender chest gets no lock data at all.
        assertFalse(level().getBlockEntity(ender).hasData(ContainerLock.LOCK));

        l.stop();
        l = new Launcher(world, false);
        // After a restart on the same world, the lock read back equals the one made at placement,
        // so it is saved with the block entity.
        assertEquals(lock, Locks.lockAt(level(), a));
    }

    @Test
    void membersGetTheirRankRightsAndAGoneClanLeavesTheOwner() throws Exception {
        red(false, "Bob");
        BlockPos a = new BlockPos(500, 64, 502);
        place("Alice", a, chest(ChestType.SINGLE));
        // Bob starts at the starting rank, which cannot open Red's chests.
        assertNull(open("Bob", a));
        l.run("Alice /clan setrank Bob Member");
        assertNotNull(open("Bob", a));
        ContainerInfoData info = last("Bob", ContainerInfoData.class);
        // As Member he can open, take and put, but cannot manage the lock.
        assertEquals(List.of(true, true, false), List.of(info.canTake(), info.canPut(), info.canManage()));
        // The break event is canceled for him, so breaking needs a right he lacks.
        assertTrue(NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level(), a, level().getBlockState(a), l.player("Bob"))).isCanceled());

        // Only the second command, the confirmation, removes Red.
        l.run("Alice /clan disband");
        l.run("Alice /clan disband confirm");
        // With the clan gone, Bob is shut out, while Alice as owner keeps every right, manage
        // included.
        assertNull(open("Bob", a));
        assertNotNull(open("Alice", a));
        info = last("Alice", ContainerInfoData.class);
        assertEquals(List.of(true, true, true), List.of(info.canTake(), info.canPut(), info.canManage()));
    }

    @Test
    void thePanelChangesTheModeForManagersOnly() throws Exception {
        red(true, "Bob");
        l.run("Alice /clan setrank Bob Officer");
        BlockPos a = new BlockPos(500, 64, 502);
        place("Alice", a, chest(ChestType.SINGLE));
        open("Alice", a);
        // Bob opens while he is an Officer, and the edit payloads name the menu id he got.
        int id = open("Bob", a).containerId;
        l.run("Alice /clan setrank Bob Member");
        // Demoted to Member, Bob's edit is ignored and the lock stays CLAN.
        PacketDistributor.sendToServer(new ClanGuiRequests.ContainerLockEdit(id, PRIVATE.ordinal()));
        assertEquals(CLAN, Locks.lockAt(level(), a).mode());

        l.run("Alice /clan setrank Bob Officer");
        // As Officer again the edit goes through, and switching to PRIVATE also makes Bob, the
        // editor, the owner.
        PacketDistributor.sendToServer(new ClanGuiRequests.ContainerLockEdit(id, PRIVATE.ordinal()));
        ContainerLock lock = Locks.lockAt(level(), a);
        assertEquals(List.of(PRIVATE, l.player("Bob").getUUID()), List.of(lock.mode(), lock.owner()));
        ContainerInfoData alice = last("Alice", ContainerInfoData.class), bob = last("Bob", ContainerInfoData.class);
        // Both open viewers get a fresh ContainerInfoData: mode 0 is PRIVATE here, Alice keeps
        // only manage, and Bob as owner can take.
        assertEquals(List.of(0, false, false, true), List.of(alice.mode(), alice.canTake(), alice.canPut(), alice.canManage()));
        assertEquals(List.of(0, true), List.of(bob.mode(), bob.canTake()));
        // The change is logged on the container as a MODE line with count 0 and the mode name, and
        // in Red's audit log with the position and a translation key.
        assertEquals("Bob MODE 0 private", line(bob.log().get(bob.log().size() - 1)));
        AuditLogData.Entry audit = AuditLogData.get(l.server).entries(redId()).getLast();
        assertEquals(List.of("container_mode", List.of("500, 64, 502", "@nutecclans.container.mode.private")),
                List.of(audit.type(), audit.args()));
    }

    @Test
    void hoppersAndClicksFollowTheLock() throws Exception {
        red(false);
        // Red's claim is the chunk holding x 500, which runs from 496 to 511, so a and the lower
        // hopper are inside it and the hopper at x 495 is just outside.
        BlockPos a = new BlockPos(496, 65, 500), hopper = new BlockPos(495, 65, 500), under = new BlockPos(496, 64, 500);
        place("Alice", a, chest(ChestType.SINGLE));
        level().setBlock(hopper, Blocks.HOPPER.defaultBlockState().setValue(HopperBlock.FACING, Direction.EAST), 3);
        level().setBlock(under, Blocks.HOPPER.defaultBlockState(), 3);
        HopperBlockEntity out = (HopperBlockEntity) level().getBlockEntity(hopper), below = (HopperBlockEntity) level().getBlockEntity(under);
        BlockPos pulls = BlockPos.containing(below.getLevelX(), below.getLevelY(), below.getLevelZ());
        // The lower hopper draws from the chest above it, and both are inside Red's claim, so
        // nothing is blocked.
        assertFalse(Locks.automationBlocked(level(), pulls, pulls.offset(0, 1, 0)));
        // The outside hopper faces east, so its target is a, and crossing into the claim is
        // blocked.
        assertTrue(Locks.automationBlocked(level(), hopper, hopper.relative(out.getBlockState().getValue(HopperBlock.FACING))));
        ItemEntity drop = new ItemEntity(level(), 496.5, 66, 500.5, new ItemStack(Items.DIRT));
        // A drop lying inside the claim is also blocked from the outside hopper under the
        // PUBLIC_PICKUP land flag.
        assertTrue(Protection.crossingBlocked(drop.level(), hopper, drop.blockPosition(), ClanConfig.PROTECT_BUILDING.get(), LandFlag.PUBLIC_PICKUP));

        l.player("Alice").getInventory().setItem(0, new ItemStack(Items.DIRT, 8));
        l.player("Alice").getInventory().setItem(1, new ItemStack(Items.STONE));
        open("Alice", a);
        // Trace: slot 54 holds the 8 dirt and slot 55 the stone. Right clicks put one dirt in 0
        // and one in 1, a left click drops the other 6 in 2, the stone goes to 3, and a last left
        // click on 2 takes the 6 back.
        click("Alice", 54, 0, ClickType.PICKUP);
        click("Alice", 0, 1, ClickType.PICKUP);
        click("Alice", 1, 1, ClickType.PICKUP);
        click("Alice", 2, 0, ClickType.PICKUP);
        click("Alice", 55, 0, ClickType.PICKUP);
        click("Alice", 3, 0, ClickType.PICKUP);
        click("Alice", 2, 0, ClickType.PICKUP);
        List<ContainerInfoData.LogLine> log = last("Alice", ContainerInfoData.class).log();
        // The three dirt additions come out as one ADDED 8 line, the stone as ADDED 1 and the
        // pick-up as TOOK 6, all after the PLACED line from placement.
        assertEquals(List.of("Alice PLACED 0 ", "Alice ADDED 8 minecraft:dirt", "Alice ADDED 1 minecraft:stone", "Alice TOOK 6 minecraft:dirt"), log.stream().map(ContainerLocksTest::line).toList());
    }

    @Test
    void logsAreKeptPerContainerCappedAndListedPerClan() throws Exception {
        // Caps each container's log at 10 entries.
        config("[containers]\nlogSize = 10\n");
        red(true);
        l.run("login Bob 700 64 700");
        l.run("Bob /clan create Blue");
        l.run("Bob /clan claim");
        BlockPos a = new BlockPos(500, 64, 502), b = new BlockPos(502, 64, 502);
        place("Alice", a, chest(ChestType.SINGLE));
        place("Alice", b, chest(ChestType.SINGLE));
        // Bob's chest stands in Blue's claim, so it must not appear in Red's listing.
        place("Bob", new BlockPos(700, 64, 702), chest(ChestType.SINGLE));
        l.player("Alice").getInventory().setItem(0, new ItemStack(Items.DIRT));
        open("Alice", a);
        // Each round moves the single dirt into slot 0, takes it back and returns it to the
        // inventory, which gives one ADDED and one TOOK line; six rounds plus PLACED make 13
        // entries.
        for (int i = 0; i < 6; i++) {
            click("Alice", 54, 0, ClickType.PICKUP);
            click("Alice", 0, 0, ClickType.PICKUP);
            click("Alice", 0, 0, ClickType.PICKUP);
            click("Alice", 54, 0, ClickType.PICKUP);
        }
        List<ContainerInfoData.LogLine> log = last("Alice", ContainerInfoData.class).log();
        // Only the newest 10 stay: the PLACED line and the first ADDED and TOOK are dropped, so
        // the oldest kept line is ADDED and the newest is TOOK.
        assertEquals(10, log.size());
        assertEquals("Alice ADDED 1 minecraft:dirt", line(log.get(0)));
        assertEquals("Alice TOOK 1 minecraft:dirt", line(log.get(9)));

        // The clan-wide container view lists only Red's chests: 10 lines for a and one placed line
        // for b, 11 in all.
        PacketDistributor.sendToServer(new ClanGuiRequests.LogsRequest(LogsData.VIEW_CONTAINERS));
        List<LogsData.Line> lines = last("Alice", LogsData.class).lines();
        assertEquals(11, lines.size());
        assertEquals(10, lines.stream().filter(x -> x.where().equals("500, 64, 502")).count());
        assertEquals(List.of("placed", "502, 64, 502"), List.of(lines.get(10).type(), lines.get(10).where()));
    }

    /** Red: Alice leads, Olaf officer, Mia member (who may not put), Rick recruit; Bob leads Blue, allied with Red, which lets allies open and take; Zed has no clan. */
    UUID factions() throws Exception {
        // Mia's Member rank loses PUT_ITEMS below, so Olaf is the only one besides Alice who can
        // put.
        red(false, "Olaf", "Mia", "Rick");
        l.run("Alice /clan setrank Olaf Officer");
        l.run("Alice /clan setrank Mia Member");
        Clan red = ClanSavedData.get(l.server).byId(redId()).get();
        ClanService.setRankPermission(l.server, red.owner(), ClanService.rankByName(red, "Member").get().id(), RankPermission.PUT_ITEMS, false);
        // Bob and Zed stand outside Red's claim, and Bob founds Blue without claiming land.
        l.run("login Bob 700 64 700");
        l.run("Bob /clan create Blue");
        l.run("login Zed 600 64 600");
        UUID blue = ClanSavedData.get(l.server).primaryClanOf(l.player("Bob").getUUID()).get().id();
        // An alliance needs a proposal from one side and an accept from the other.
        ClanService.relationAction(l.server, l.player("Alice").getUUID(), blue, ClanService.RelationOp.PROPOSE_ALLY);
        ClanService.relationAction(l.server, l.player("Bob").getUUID(), red.id(), ClanService.RelationOp.ACCEPT);
        // Alice's claim settings let allies open containers and take items.
        ClaimService.setAllyPermission(l.player("Alice"), RankPermission.OPEN_CONTAINERS, true);
        ClaimService.setAllyPermission(l.player("Alice"), RankPermission.TAKE_ITEMS, true);
        return red.id();
    }

    /**
     * Gives one five-letter code per player, each right shown by its letter or '-': o open, t
     * take, p put, b break, m manage. For example, Mia without put rights shows ot---.
     */
    String rights(BlockPos pos, String... who) {
        StringBuilder out = new StringBuilder();
        for (String w : who) {
            Locks.Rights r = Locks.rights(l.player(w), level(), pos);
            boolean[] has = {r.open(), r.take(), r.put(), r.breakIt(), r.manage()};
            out.append(' ');
            for (int i = 0; i < 5; i++) out.append(has[i] ? "otpbm".charAt(i) : '-');
        }
        return out.toString().strip();
    }

    @Test
    void rightsPerModeAndRelation() throws Exception {
        UUID red = factions();
        UUID mia = l.player("Mia").getUUID();
        String[] all = {"Alice", "Olaf", "Mia", "Rick", "Bob", "Zed"};
        BlockPos c = new BlockPos(500, 64, 502), w = new BlockPos(600, 64, 602);
        // c lies in Red's claim and w outside any claim; both are set without a placement event,
        // so neither has a lock yet.
        level().setBlock(c, chest(ChestType.SINGLE), 3);
        level().setBlock(w, chest(ChestType.SINGLE), 3);
        // With no lock, Alice and Olaf get everything, Mia and ally Bob open and take, and Rick
        // and Zed get nothing; at w, outside the claim, Zed has every right.
        assertEquals("otpbm otpbm ot--- ----- ot--- -----", rights(c, all));
        assertEquals("otpbm", rights(w, "Zed"));
        // A CLAN lock owned by Mia adds manage for her and changes nobody else.
        Locks.setLock(level(), c, new ContainerLock(mia, Optional.of(red), CLAN, 1));
        assertEquals("otpbm otpbm ot--m ----- ot--- -----", rights(c, all));
        Locks.setLock(level(), c, new ContainerLock(mia, Optional.of(red), PRIVATE, 1));
        // PRIVATE leaves owner Mia every right and gives Alice and Olaf only manage.
        assertEquals("----m ----m otpbm ----- ----- -----", rights(c, all));
        // Bypass gives Zed every right; the second toggle turns it off again.
        Protection.toggleBypass(l.player("Zed").getUUID());
        assertEquals("otpbm", rights(c, "Zed"));
        Protection.toggleBypass(l.player("Zed").getUUID());
        Locks.setLock(level(), c, new ContainerLock(mia, Optional.of(red), PUBLIC, 1));
        // PUBLIC lets everyone open, take and put, while break and manage stay with Alice, Olaf
        // and owner Mia.
        assertEquals("otpbm otpbm otpbm otp-- otp-- otp--", rights(c, all));
        Locks.setLock(level(), c, new ContainerLock(mia, Optional.of(UUID.randomUUID()), CLAN, 1));
        // A clan id that matches no clan leaves rights only with the owner.
        assertEquals("----- ----- otpbm ----- ----- -----", rights(c, all));
        Locks.setLock(level(), w, new ContainerLock(mia, Optional.empty(), PUBLIC, 1));
        // Outside a claim, a PUBLIC lock without a clan lets Zed break but not manage.
        assertEquals("otpbm otpb-", rights(w, "Mia", "Zed"));

        Locks.setLock(level(), c, new ContainerLock(mia, Optional.of(red), CLAN, 1));
        // Alice blocking Bob takes away even the rights that Red's alliance gave him.
        ClaimService.blockPlayer(l.player("Alice"), "Bob");
        assertEquals("-----", rights(c, "Bob"));
    }

    @Test
    void completingADoubleChestNeedsManageAndAlliesPinNoLock() throws Exception {
        factions();
        BlockPos a = new BlockPos(500, 64, 502), raw = new BlockPos(504, 64, 502);
        place("Alice", a, chest(ChestType.SINGLE));
        level().setBlock(a, chest(ChestType.LEFT), 3);
        // Mia cannot complete Alice's chest into a double chest; the placement is canceled and
        // place() puts air back.
        assertFalse(place("Mia", a.offset(1, 0, 0), chest(ChestType.RIGHT)));
        assertTrue(level().getBlockState(a.offset(1, 0, 0)).isAir());
        // Olaf may, and the new half takes Alice's lock, so she stays the owner.
        assertTrue(place("Olaf", a.offset(1, 0, 0), chest(ChestType.RIGHT)));
        assertEquals(l.player("Alice").getUUID(), Locks.lockAt(level(), a.offset(1, 0, 0)).owner());

        level().setBlock(raw, chest(ChestType.SINGLE), 3);
        // Bob opens an unlocked chest as an ally and no lock is pinned for him; his info shows
        // only take, which matches the ally rights from factions().
        assertNotNull(open("Bob", raw));
        assertNull(Locks.lockAt(level(), raw));
        assertEquals(List.of(true, false, false), List.of(last("Bob", ContainerInfoData.class).canTake(),
                last("Bob", ContainerInfoData.class).canPut(), last("Bob", ContainerInfoData.class).canManage()));
    }

    @Test
    void guardPerClickType() throws Exception {
        red(false);
        BlockPos a = new BlockPos(500, 64, 502);
        place("Alice", a, chest(ChestType.SINGLE));
        Container c = (Container) level().getBlockEntity(a);
        c.setItem(0, new ItemStack(Items.DIRT, 4));
        l.player("Alice").getInventory().setItem(0, new ItemStack(Items.DIRT, 4));
        // A menu built by hand; guard() gives it a session directly, so no open() call or event is
        // involved.
        ChestMenu m = new ChestMenu(7, l.player("Alice").getInventory(), c);
        // Each string holds three groups split by '|', one per carried stack in guard(); each
        // group has one block of four digits per ClickType value, with one digit per slot 0, 1, 54
        // and -999.
        String putOnly = "0111 0011 0011 1111 0011 1111 1111|1111 0011 0011 1111 0011 1111 0000|0111 0011 0011 1111 0011 1111 1111";
        String takeOnly = "1111 1101 0011 1111 1111 0011 1111|0011 1101 0011 1111 1111 0011 1111|0011 1101 0011 1111 1111 0011 1111";
        String both = "1111 1111 1111 1111 1111 1111 1111";
        assertEquals(putOnly, guard(m, c, new Locks.Rights(true, false, true, false, false)));
        assertEquals(takeOnly, guard(m, c, new Locks.Rights(true, true, false, false, false)));
        // With both take and put, every click is allowed.
        assertEquals(both + "|" + both + "|" + both, guard(m, c, new Locks.Rights(true, true, true, false, false)));
        // A slot that takes nothing in, such as a result slot, hands a matching stack to the cursor.
        m.slots.set(0, new Slot(c, 0, 0, 0) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        // Index 35 is the first digit after the first '|': dirt carried, the first ClickType
        // value, slot 0; with put-only rights the click is now refused.
        assertEquals('0', guard(m, c, new Locks.Rights(true, false, true, false, false)).charAt(35));
    }

    /** Allowed (1) or not per carried stack (none, dirt, stone), click type, and slot (chest with dirt, empty chest slot, inventory, outside). */
    static String guard(ChestMenu m, Container c, Locks.Rights rights) {
        // A session made straight from the menu id, the container and the given rights, with no
        // opened screen behind it.
        Locks.Session s = new Locks.Session(m.containerId, Level.OVERWORLD, List.of(), "", c, rights);
        StringBuilder out = new StringBuilder();
        for (ItemStack carried : List.of(ItemStack.EMPTY, new ItemStack(Items.DIRT), new ItemStack(Items.STONE))) {
            // The carried stack set here is what allowed() sees on the cursor for every click
            // tested under it.
            m.setCarried(carried);
            for (ClickType t : ClickType.values()) {
                for (int slot : new int[] {0, 1, 54, -999}) out.append(MenuGuard.allowed(m, s, slot, t) ? 1 : 0);
                out.append(' ');
            }
            // The separator after the last click type of a group becomes '|' to close that carried
            // stack, and substring cuts off the final one.
            out.setCharAt(out.length() - 1, '|');
        }
        return out.substring(0, out.length() - 1);
    }

    @Test
    void automationAndPickupAcrossTheLock() throws Exception {
        UUID red = factions();
        UUID blue = ClanSavedData.get(l.server).primaryClanOf(l.player("Bob").getUUID()).get().id();
        // a is in Red's claim, own sits inside the claim just below it, and outside is one block
        // west, across the chunk border.
        BlockPos a = new BlockPos(496, 65, 500), own = new BlockPos(496, 64, 500), outside = new BlockPos(495, 65, 500);
        level().setBlock(a, chest(ChestType.SINGLE), 3);
        StringBuilder got = new StringBuilder();
        for (ContainerLock lock : new ContainerLock[] {null, new ContainerLock(red, Optional.of(red), PUBLIC, 1),
                new ContainerLock(red, Optional.of(red), PRIVATE, 1), new ContainerLock(red, Optional.of(red), CLAN, 1),
                new ContainerLock(red, Optional.empty(), CLAN, 1), new ContainerLock(red, Optional.of(blue), CLAN, 1)}) {
            Locks.setLock(level(), a, lock);
            got.append(Locks.automationBlocked(level(), own, a) ? 1 : 0).append(Locks.automationBlocked(level(), outside, a) ? 1 : 0).append(' ');
        }
        // Per lock, own then outside: none 00, PUBLIC 00, PRIVATE 11, CLAN of Red 01, CLAN without
        // a clan 11, CLAN of Blue 11; only a CLAN lock of the claim's own clan lets the inside
        // hopper through.
        assertEquals("00 00 11 01 11 11", got.toString().strip());

        BlockPos item = new BlockPos(497, 66, 500);
        // A hopper outside picking up an item inside is blocked; a hopper inside is not, and
        // neither is the reverse direction.
        assertEquals(List.of(true, false, false), List.of(pickup(outside, item), pickup(own, item), pickup(item, outside)));
        ClaimService.setLandDefault(l.player("Alice"), LandFlag.PUBLIC_PICKUP, true);
        // Once Red's land allows public pickup, the outside hopper may take the item.
        assertFalse(pickup(outside, item));
    }

    boolean pickup(BlockPos hopper, BlockPos item) {
        return Protection.crossingBlocked(level(), hopper, item, ClanConfig.PROTECT_BUILDING.get(), LandFlag.PUBLIC_PICKUP);
    }

    @Test
    void logEntriesMergeWithinTenSecondsAndExpireAfterLogMaxDays() throws Exception {
        red(false);
        BlockPos a = new BlockPos(500, 64, 502), b = new BlockPos(502, 64, 502);
        place("Alice", a, chest(ChestType.SINGLE));
        place("Alice", b, chest(ChestType.SINGLE));
        // The key picks out a's log among the logs saved in the file.
        String keyA = Locks.logKey(level(), a);
        putDirt(a);
        // Stopping the server writes the logs to disk, so the file can be edited before the
        // restart.
        l.stop();
        Path file = world.resolve("data/nutecclans_container_logs.dat");
        CompoundTag root = NbtIo.read(file);
        for (Tag log : root.getCompound("data").getList("logs", Tag.TAG_COMPOUND)) {
            // Times are in milliseconds: a's entries move back 11 000, just past ten seconds, and
            // every other log, here only b's, moves back 31 × 86 400 000, which is 31 days.
            long by = ((CompoundTag) log).getString("key").equals(keyA) ? 11_000 : 31 * 86_400_000L;
            for (Tag e : ((CompoundTag) log).getList("entries", Tag.TAG_COMPOUND))
                ((CompoundTag) e).putLong("t", ((CompoundTag) e).getLong("t") - by);
        }
        // The file is written back before the new Launcher starts, so the server loads the aged
        // times.
        NbtIo.write(root, file);
        l = new Launcher(world, false);
        // Players from before the restart are gone, so Alice logs in again.
        l.run("login Alice 500 64 500");
        putDirt(a);
        // The new dirt addition is a separate ADDED line because the earlier one is now more than
        // ten seconds old.
        assertEquals(List.of("Alice PLACED 0 ", "Alice ADDED 1 minecraft:dirt", "Alice ADDED 1 minecraft:dirt"),
                last("Alice", ContainerInfoData.class).log().stream().map(ContainerLocksTest::line).toList());
        open("Alice", b);
        // b's only entry was 31 days old and has been dropped, so its log is empty.
        assertEquals(List.of(), last("Alice", ContainerInfoData.class).log());
    }

    void putDirt(BlockPos pos) {
        l.player("Alice").getInventory().setItem(0, new ItemStack(Items.DIRT));
        open("Alice", pos);
        // Picks up the dirt from inventory slot 54 and puts it into chest slot 1.
        click("Alice", 54, 0, ClickType.PICKUP);
        click("Alice", 1, 0, ClickType.PICKUP);
    }
}
