package com.galnetec.nutecclans.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.RelationType;
import com.galnetec.nutecclans.network.ClanGuiRequests.*;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The claim map, land settings, board, logs and borders, requested as the client does. */
class MapLandBoardTest {
    @TempDir
    Path world;
    Launcher l;

    @AfterEach
    void stop() {
        if (l != null) l.stop();
    }

    void start(String toml, String... lines) throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/nutecclans-server.toml"), toml);
        l = new Launcher(world, false);
        for (String line : lines) l.run(line);
    }

    /** Sends a request from {@code who}'s client and returns what came back to that player. */
    List<CustomPacketPayload> send(String who, CustomPacketPayload request) {
        ServerPlayer player = l.player(who);
        player.receivedPayloads().clear();
        PacketDistributor.setLocalClient(player);
        try {
            PacketDistributor.sendToServer(request);
        } finally {
            PacketDistributor.setLocalClient(null);
        }
        return List.copyOf(player.receivedPayloads());
    }

    static <T> T last(List<?> got, Class<T> type) {
        T found = null;
        for (Object o : got) if (type.isInstance(o)) found = type.cast(o);
        assertNotNull(found, type.getSimpleName() + " in " + got);
        return found;
    }

    /** The status of the last snapshot, the one the screen keeps ("" without one). */
    static String status(List<?> got) {
        String s = "";
        for (Object o : got) if (o instanceof ClanGuiData d) s = d.status().map(c -> c.getString()).orElse("");
        return s;
    }

    static ClanGuiData.ClanView view(List<?> got) {
        return last(got, ClanGuiData.class).clan().orElseThrow();
    }

    UUID clan(String who) {
        return ClanSavedData.get(l.server).primaryClanOf(l.player(who).getUUID()).orElseThrow().id();
    }

    void ally(String a, String b) {
        send(a, new RelationRequest(clan(b), 0));
        send(b, new RelationRequest(clan(a), 1));
    }

    static long chunk(int x, int z) {
        return ChunkPos.asLong(x, z);
    }

    @Test
    void claimMapShowsTheWindowAndMapPlayersShowMatesAndAllies() throws Exception {
        start("", "login Alice 500 64 500", "login Bob 510 64 500", "login Carol 600 64 600",
                "login Dave 700 64 700", "Alice /clan create Red", "Alice /clan claim", "Alice /clan invite Bob",
                "Bob /clan accept Red", "Carol /clan create Blue", "Carol /clan claim", "Dave /clan create Green");
        ally("Alice", "Carol");

        ClaimMapData map = last(send("Alice", new ClaimMapRequest(31, 31, 100)), ClaimMapData.class);
        assertEquals(List.of(31, 31, 32, 1, 15), List.of(map.centerX(), map.centerZ(), map.radius(), map.count(), map.limit()));
        assertEquals(List.of("Red/true/0", "Blue/false/" + RelationType.ALLY.ordinal()), map.owners().stream()
                .map(o -> o.name() + "/" + o.own() + "/" + o.relation()).toList());
        assertEquals(List.of(new ClaimMapData.Cell(chunk(31, 31), 0, -1), new ClaimMapData.Cell(chunk(37, 37), 1, -1)),
                map.cells());
        assertTrue(map.canClaim() && map.canUnclaim() && map.canSetHome() && map.member() && map.dimensionAllowed());
        assertEquals("", map.homeDimension());
        assertEquals(-1L, map.graceTicks());
        assertEquals(new SpawnZone("minecraft:overworld", 0, 0, 100), map.spawnZone());
        assertEquals(2, last(send("Alice", new ClaimMapRequest(31, 31, 0)), ClaimMapData.class).radius());

        MapPlayersData players = last(send("Alice", new MapPlayersRequest()), MapPlayersData.class);
        assertEquals(List.of("Bob 510 500 true", "Carol 600 600 false"), players.players().stream()
                .map(p -> p.name() + " " + p.x() + " " + p.z() + " " + p.own()).toList());

        send("Alice", new ClaimMapRequest(31, 31, 5));
        l.player("Alice").receivedPayloads().clear();
        l.player("Bob").receivedPayloads().clear();
        l.run("move Alice 520 64 500");
        l.run("Alice /clan claim");
        map = last(l.player("Alice").receivedPayloads(), ClaimMapData.class);
        assertEquals(List.of(31, 5, 2), List.of(map.centerX(), map.radius(), map.count()));
        assertFalse(l.player("Bob").receivedPayloads().stream().anyMatch(p -> p instanceof ClaimMapData));

        ClanConfig.SHOW_PLAYERS_ON_MAP.set(false);
        assertEquals(List.of(), last(send("Alice", new MapPlayersRequest()), MapPlayersData.class).players());
    }

    @Test
    void claimChunksSetHomeAndGoHome() throws Exception {
        start("", "login Alice 500 64 500", "Alice /clan create Red");
        List<CustomPacketPayload> got = send("Alice", new ClaimChunks(true, List.of(chunk(0, 0))));
        assertEquals("That chunk is too close to spawn (within 100 blocks).", status(got));
        assertTrue(last(got, ClanGuiData.class).statusError());
        got = send("Alice", new ClaimChunks(true, List.of(chunk(31, 31), chunk(32, 31), chunk(0, 0))));
        assertEquals("Claimed 2 chunk(s), 2 in total.", status(got));
        assertEquals(2, last(got, ClaimMapData.class).cells().size());
        got = send("Alice", new ClaimChunks(false, List.of(chunk(32, 31))));
        assertEquals("Unclaimed 1 chunk(s), 1 left.", status(got));
        assertEquals(1, last(got, ClaimMapData.class).count());
        List<Long> tooMany = java.util.stream.LongStream.range(0, 129).boxed().toList();
        assertThrows(RuntimeException.class, () -> send("Alice", new ClaimChunks(true, tooMany)));

        assertEquals("Your clan has no home set.", status(send("Alice", new GoHome())));
        got = send("Alice", new SetHome(false));
        assertEquals("Home set at 500, 64, 500.", status(got));
        l.run("move Alice 505 64 505");
        got = send("Alice", new GoHome());
        assertEquals("", status(got));
        assertTrue(l.run("tick 101").contains("[Alice] Teleporting home in 5 seconds. Don't move or take damage."));
        assertEquals(new BlockPos(500, 64, 500), l.player("Alice").blockPosition());
        assertEquals("Home removed.", status(send("Alice", new SetHome(true))));
        assertEquals("", last(send("Alice", new ClaimMapRequest(31, 31, 8)), ClaimMapData.class).homeDimension());
    }

    @Test
    void landEditChangesDefaultsAllyRightsChunkFlagsAndBlocks() throws Exception {
        start("[protection]\nallowedLandOptions = [\"public_doors\"]\n", "login Alice 500 64 500",
                "login Bob 900 64 900", "Alice /clan create Red", "Alice /clan claim");
        int doors = LandFlag.PUBLIC_DOORS.ordinal();
        assertEquals(LandFlag.PUBLIC_DOORS.bit(), view(send("Alice", new LandEdit(0, doors, true, 0))).landDefaults());
        long doorsAndBreak = RankPermission.USE_DOORS.bit() | RankPermission.BREAK_BLOCKS.bit();
        send("Alice", new LandEdit(1, RankPermission.BREAK_BLOCKS.ordinal(), true, 0));
        assertEquals(RankPermission.BREAK_BLOCKS.bit(), view(send("Alice", new LandEdit(1,
                RankPermission.USE_DOORS.ordinal(), false, 0))).allyPermissions() & doorsAndBreak);
        assertTrue(view(send("Alice", new LandEdit(4, 0, true, 0))).alliesEnter());

        send("Alice", new ClaimMapRequest(31, 31, 2));
        ClaimMapData map = last(send("Alice", new LandEdit(2, doors, false, chunk(31, 31))), ClaimMapData.class);
        assertEquals(0, map.cells().get(0).flags());
        assertEquals(-1, last(send("Bob", new ClaimMapRequest(31, 31, 2)), ClaimMapData.class).cells().get(0).flags());
        map = last(send("Alice", new LandEdit(3, 0, false, chunk(31, 31))), ClaimMapData.class);
        assertEquals(-1, map.cells().get(0).flags());

        List<CustomPacketPayload> got = send("Alice", new BlockPlayer(true, "Bob", new UUID(0, 0)));
        assertEquals("Bob is now blocked.", status(got));
        assertEquals(List.of(new ClanGuiData.BlockedView(l.player("Bob").getUUID(), "Bob")), view(got).blocked());
        got = send("Alice", new BlockPlayer(false, "", l.player("Bob").getUUID()));
        assertEquals("Player unblocked.", status(got));
        assertEquals(List.of(), view(got).blocked());
    }

    @Test
    void boardIsReadPostedPinnedAndDeleted() throws Exception {
        start("[board]\nmaxPosts = 5\n", "login Alice 500 64 500", "login Bob 510 64 500",
                "Alice /clan create Red", "Alice /clan invite Bob", "Bob /clan accept Red");
        assertEquals("Posted.", status(send("Alice", new BoardPost(" Hi\u0007 §there\n"))));
        assertEquals(List.of("[Bob] New board post by Alice: Hi there"), l.run("tick"));
        l.run("logout Bob");
        assertEquals(List.of("[Bob] There are 1 new posts on your clan board."), l.run("login Bob 510 64 500"));
        List<CustomPacketPayload> got = send("Bob", new BoardRequest());
        BoardViewData board = last(got, BoardViewData.class);
        assertEquals("Hi there", board.posts().get(0).text());
        assertTrue(board.canPost() && !board.canPin());
        assertEquals(0, view(got).boardUnread());

        UUID first = board.posts().get(0).id();
        send("Alice", new BoardAction(first, BoardServer.OP_PIN));
        for (int i = 1; i <= 5; i++) send("Alice", new BoardPost("p" + i));
        board = last(l.player("Bob").receivedPayloads(), BoardViewData.class);
        assertEquals(first, board.posts().get(0).id());
        assertTrue(board.posts().get(0).pinned());
        assertEquals(Set.of("Hi there", "p2", "p3", "p4", "p5"),
                board.posts().stream().map(BoardViewData.PostView::text).collect(Collectors.toSet()));

        send("Alice", new BoardAction(first, BoardServer.OP_UNPIN));
        board = last(l.player("Bob").receivedPayloads(), BoardViewData.class);
        assertFalse(board.posts().stream().anyMatch(BoardViewData.PostView::pinned));
        send("Alice", new BoardAction(first, BoardServer.OP_DELETE));
        board = last(l.player("Bob").receivedPayloads(), BoardViewData.class);
        assertEquals(4, board.posts().size());
        assertFalse(board.posts().stream().anyMatch(p -> p.id().equals(first)));

        l.stop();
        l = new Launcher(world, false);
        l.run("login Bob 510 64 500");
        assertEquals(board.posts(), last(send("Bob", new BoardRequest()), BoardViewData.class).posts());
    }

    @Test
    void logsSendTheAuditAndContainerLogNewestFirst() throws Exception {
        start("[containers]\nauditLogSize = 600\n", "login Alice 500 64 500", "login Bob 510 64 500",
                "Alice /clan create Red", "Alice /clan claim", "Alice /clan invite Bob", "Bob /clan accept Red");
        var level = l.server.overworld();
        BlockPos pos = new BlockPos(500, 64, 500);
        level.setBlockAndUpdate(pos, Blocks.CHEST.defaultBlockState());
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(BlockSnapshot.create(level.dimension(), level, pos),
                Blocks.AIR.defaultBlockState(), l.player("Alice")));

        LogsData audit = last(send("Alice", new LogsRequest(0)), LogsData.class);
        assertEquals(LogsData.VIEW_HISTORY, audit.view());
        assertEquals(List.of("joined", "invited", "claimed", "created"), audit.lines().stream().map(LogsData.Line::type).toList());
        assertEquals(List.of("1", "Overworld"), audit.lines().get(2).args());
        assertEquals("Alice", audit.lines().get(2).who());

        LogsData containers = last(send("Alice", new LogsRequest(1)), LogsData.class);
        assertEquals(List.of(new LogsData.Line(containers.lines().get(0).time(), "Alice", "placed", List.of("0"),
                "", "500, 64, 500")), containers.lines());

        for (int i = 0; i < 500; i++) send("Alice", new LandEdit(4, 0, i % 2 == 0, 0));
        audit = last(send("Alice", new LogsRequest(0)), LogsData.class);
        assertEquals(500, audit.lines().size());
        assertEquals("ally_enter_off", audit.lines().get(0).type());
    }

    @Test
    void borderSendsClaimedCellsInTheirColoursAndTheSpawnZone() throws Exception {
        start("", "login Alice 500 64 500", "login Carol 600 64 600", "login Dave 540 64 500",
                "Alice /clan create Red", "Alice /clan claim", "Carol /clan create Blue", "Carol /clan claim",
                "Dave /clan create Green", "Dave /clan claim");
        ally("Alice", "Carol");
        int red = ClanSavedData.get(l.server).byId(clan("Alice")).orElseThrow().color() & 0xFFFFFF;
        BorderData border = last(send("Alice", new BorderRequest()), BorderData.class);
        assertEquals("minecraft:overworld", border.dimension());
        assertEquals(Map.of(chunk(31, 31), red, chunk(33, 31), 0xFF4040, chunk(37, 37), 0x55FF55),
                border.cells().stream().collect(Collectors.toMap(BorderData.Cell::pos, BorderData.Cell::rgb)));
        assertEquals(3, border.cells().stream().map(BorderData.Cell::owner).distinct().count());
        assertEquals(new SpawnZone("minecraft:overworld", 0, 0, 100), border.spawnZone());
    }
    @Test
    void landOptionsFollowTheConfigAndAllyRightsTheirCategory() throws Exception {
        start("[protection]\nallowedLandOptions = [\"public_doors\"]\n", "login Alice 500 64 500",
                "login Bob 510 64 500", "Alice /clan create Red", "Alice /clan claim", "Alice /clan invite Bob",
                "Bob /clan accept Red");
        String notAllowed = "That option is not allowed on this server.";
        int keepOut = LandFlag.KEEP_OUT.ordinal();
        List<CustomPacketPayload> got = send("Alice", new LandEdit(0, keepOut, true, 0));
        assertEquals(notAllowed, status(got));
        assertEquals(0, view(got).landDefaults());
        assertEquals("", status(send("Alice", new LandEdit(0, keepOut, false, 0))));
        assertEquals(notAllowed, status(send("Alice", new LandEdit(2, keepOut, true, chunk(31, 31)))));
        assertEquals("That chunk is not yours.", status(send("Alice",
                new LandEdit(2, LandFlag.PUBLIC_DOORS.ordinal(), true, chunk(40, 40)))));

        assertEquals(notAllowed, status(send("Alice", new LandEdit(1, RankPermission.CLAIM.ordinal(), true, 0))));
        assertEquals(notAllowed, status(send("Alice", new LandEdit(1, RankPermission.GROUP_CHAT.ordinal(), true, 0))));
        send("Alice", new LandEdit(1, RankPermission.USE_REDSTONE.ordinal(), true, 0));
        long granted = view(send("Alice", new LandEdit(1, RankPermission.OPEN_CONTAINERS.ordinal(), true, 0)))
                .allyPermissions();
        assertEquals(0, granted & (RankPermission.CLAIM.bit() | RankPermission.GROUP_CHAT.bit()));
        long wanted = RankPermission.USE_REDSTONE.bit() | RankPermission.OPEN_CONTAINERS.bit();
        assertEquals(wanted, granted & wanted);

        assertEquals("Your rank doesn't allow that.", status(send("Bob",
                new LandEdit(0, LandFlag.PUBLIC_DOORS.ordinal(), true, 0))));
        assertEquals(List.of(), send("Alice", new LandEdit(0, 99, true, 0)));
        assertEquals(List.of(), send("Alice", new LandEdit(7, 0, true, 0)));
    }

    @Test
    void boardActionsFollowRankPermissionsAndPostRules() throws Exception {
        start("[board]\nmaxPostLength = 10\n", "login Alice 500 64 500", "login Bob 510 64 500",
                "login Carol 900 64 900", "Alice /clan create Red", "Alice /clan invite Bob", "Bob /clan accept Red");
        String denied = "Your rank doesn't allow that.";
        send("Alice", new BoardPost("hers"));
        send("Bob", new BoardPost("mine"));
        BoardViewData board = last(send("Bob", new BoardRequest()), BoardViewData.class);
        assertTrue(board.canPost() && !board.canPin() && board.maxLength() == 10);
        Map<String, BoardViewData.PostView> posts = board.posts().stream()
                .collect(Collectors.toMap(BoardViewData.PostView::text, p -> p));
        assertTrue(posts.get("mine").canDelete());
        assertFalse(posts.get("hers").canDelete());

        assertEquals(denied, status(send("Bob", new BoardAction(posts.get("mine").id(), BoardServer.OP_PIN))));
        assertEquals(denied, status(send("Bob", new BoardAction(posts.get("hers").id(), BoardServer.OP_DELETE))));
        board = last(send("Bob", new BoardAction(posts.get("mine").id(), BoardServer.OP_DELETE)), BoardViewData.class);
        assertEquals(List.of("hers"), board.posts().stream().map(BoardViewData.PostView::text).toList());
        send("Bob", new BoardPost("again"));
        UUID again = last(l.player("Bob").receivedPayloads(), BoardViewData.class).posts().stream()
                .filter(p -> p.text().equals("again")).findFirst().orElseThrow().id();
        send("Alice", new BoardAction(again, BoardServer.OP_DELETE));
        board = last(l.player("Bob").receivedPayloads(), BoardViewData.class);
        assertEquals(List.of("hers"), board.posts().stream().map(BoardViewData.PostView::text).toList());

        assertEquals("The post is empty.", status(send("Bob", new BoardPost(" \n\u0001§ "))));
        assertEquals("The post is too long (at most 10 characters).", status(send("Bob", new BoardPost("12345678901"))));
        UUID recruit = ClanSavedData.get(l.server).byId(clan("Bob")).orElseThrow()
                .rankOf(l.player("Bob").getUUID()).orElseThrow().id();
        send("Alice", new RankEdit(5, recruit, "", RankPermission.POST_MESSAGES.ordinal(), false));
        assertEquals(denied, status(send("Bob", new BoardPost("hello"))));
        assertFalse(last(send("Bob", new BoardRequest()), BoardViewData.class).canPost());
        assertEquals(List.of(), send("Carol", new BoardRequest()));
    }

    @Test
    void logsNeedTheirPermissionAndTheAuditLogIsPrunedBySizeAndAge() throws Exception {
        String toml = "[containers]\nauditLogSize = 50\nauditLogMaxDays = 1\n";
        start(toml, "login Alice 500 64 500", "login Bob 510 64 500", "login Carol 900 64 900",
                "Alice /clan create Red", "Alice /clan invite Bob", "Bob /clan accept Red");
        for (int view = 0; view < 2; view++) {
            assertEquals(List.of(), send("Bob", new LogsRequest(view)));
            assertEquals(List.of(), send("Carol", new LogsRequest(view)));
        }
        assertEquals(List.of(), send("Alice", new LogsRequest(2)));

        for (int i = 0; i < 60; i++) send("Alice", new LandEdit(4, 0, i % 2 == 0, 0));
        List<LogsData.Line> lines = last(send("Alice", new LogsRequest(0)), LogsData.class).lines();
        assertEquals(50, lines.size());
        assertEquals("ally_enter_off", lines.get(0).type());
        assertFalse(lines.stream().anyMatch(line -> line.type().equals("created")));

        l.stop();
        Path file = world.resolve("data/nutecclans_audit_logs.dat");
        CompoundTag root = NbtIo.read(file);
        ListTag entries = root.getCompound("data").getList("logs", Tag.TAG_COMPOUND).getCompound(0)
                .getList("entries", Tag.TAG_COMPOUND);
        entries.getCompound(0).putLong("t", System.currentTimeMillis() - 2 * 86_400_000L);
        NbtIo.write(root, file);
        start(toml, "login Alice 500 64 500");
        assertEquals(49, last(send("Alice", new LogsRequest(0)), LogsData.class).lines().size());
    }
}
