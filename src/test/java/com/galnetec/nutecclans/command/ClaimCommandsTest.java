/*
 * Runs clan commands as players and the console type them, through a server launcher started on a
 * config file written just before launch. Each test checks exact reply lines for claims, the claim
 * list and map, homes with warmup and cooldown, admin commands and the over-limit handling. Some
 * tests then change ClanConfig values while the server runs, to switch the over-limit action or
 * the home rule.
 */
package com.galnetec.nutecclans.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.Rank;
import com.galnetec.nutecclans.data.RankPermission;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Claims, the claim list and map, homes, admin commands and the over-limit policy, as players type them; then the rules behind them. */
class ClaimCommandsTest {
    @TempDir
    Path world;
    Launcher l;

    /**
     * The config must exist before the launcher starts; an empty string leaves every setting at
     * its default.
     */
    void start(String toml) throws Exception {
        Files.createDirectories(world.resolve("serverconfig"));
        Files.writeString(world.resolve("serverconfig/nutecclans-server.toml"), toml);
        l = new Launcher(world, false);
    }

    @AfterEach
    void stop() {
        if (l != null) l.stop();
    }

    List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        // Replies from all lines are kept in one list, in order.
        for (String line : lines) out.addAll(l.run(line));
        return out;
    }

    @Test
    void claimAndUnclaimTheChunkUnderfoot() throws Exception {
        start("");
        run("login Alice 500 64 500", "Alice /clan create Red");
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 1 in total."), run("Alice /clan claim"));
        assertEquals(List.of("[Alice] This chunk is already yours."), run("Alice /clan claim"));
        // Block 520 lies in chunk 32, next to the first claim at chunk 31.
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 2 in total."), run("move Alice 520 64 500", "Alice /clan claim"));
        assertEquals(List.of("[Alice] Unclaimed 1 chunk(s), 1 left."), run("Alice /clan unclaim"));
        assertEquals(List.of("[Alice] This chunk is not claimed."), run("Alice /clan unclaim"));
    }

    @Test
    void claimsListAndMapShowOwnAndForeignLand() throws Exception {
        start("");
        // Alice claims chunks 31, 31 and 32, 31 in the overworld and 2, 2 in the nether; Bob at
        // block 570 claims chunk 35, 31.
        run("login Alice 500 64 500", "login Bob 570 64 500", "Alice /clan create Red", "Bob /clan create Blue",
                "Alice /clan claim", "Bob /clan claim", "move Alice 40 64 40 minecraft:the_nether", "Alice /clan claim",
                "move Alice 520 64 500 minecraft:overworld", "Alice /clan claim");
        List<String> claims = run("Alice /clan claims");
        // The count covers claims in every dimension.
        assertEquals("[Alice] Claimed land: 3 of 12 chunks", claims.get(0));
        assertTrue(claims.contains("[Alice] minecraft:overworld: [31, 31], [32, 31]"), claims.toString());
        assertTrue(claims.contains("[Alice] minecraft:the_nether: [2, 2]"), claims.toString());

        ServerPlayer alice = l.player("Alice");
        // Runs the command directly so the messages keep their hover events, which run only
        // returns as plain text.
        l.server.getCommands().performPrefixedCommand(CommandSourceStack.of(alice), "/clan map");
        List<Component> map = alice.systemMessages();
        // One heading, one separator and nine rows; row 5 is the player's own row.
        assertEquals(11, map.size());
        assertEquals("Land around chunk 32, 31:", map.get(0).getString());
        assertEquals("---------------------", map.get(1).getString());
        Component row = map.get(5);
        // Column i shows chunk 22 + i: cells 9 and 10 are Red's chunks 31 and 32 (the "+" is the
        // player), and cell 13 is Blue's chunk 35.
        assertEquals("---------\u25A0+--\u25A0-------", row.getString());
        assertEquals("Red \u2605\nChunk 31, 31", hover(row, 9));
        assertEquals("Red \u2605\nYou are here\nChunk 32, 31", hover(row, 10));
        assertEquals("Chunk 33, 31", hover(row, 11));
        assertEquals("Blue\nChunk 35, 31", hover(row, 13));
        // Each cell is its own sibling, which is what lets hover read one cell by index.
        assertEquals(21, row.getSiblings().size());
    }

    static String hover(Component row, int cell) {
        // The hover text is read from the cell at that index.
        return row.getSiblings().get(cell).getStyle().getHoverEvent().getValue(HoverEvent.Action.SHOW_TEXT).getString();
    }

    @Test
    void homeWarmupCountdownTeleportAndCooldown() throws Exception {
        start("[extras]\nhomeWarmupSeconds = 2\n");
        run("login Wren 500 64 500", "Wren /clan create Red", "Wren /clan claim");
        assertEquals(List.of("[Wren] You can only set the home on your own land."), run("move Wren 530 64 500", "Wren /clan sethome"));
        // The home is stored as the block the player stands in, 503, 70, 505, and reached at its
        // centre 503.5, 505.5.
        assertEquals(List.of("[Wren] Home set at 503, 70, 505."), run("move Wren 503.2 70 505.7", "Wren /clan sethome"));

        run("move Wren 40 64 40 minecraft:the_nether");
        assertEquals(List.of("[Wren] Teleporting home in 2 seconds. Don't move or take damage."), run("Wren /clan home"));
        assertEquals(List.of("[Wren] Teleporting in 1..."), run("tick 20"));
        assertEquals(List.of(), run("tick 19"));
        // At 20 ticks a second, the countdown shows at tick 20 and the teleport happens at tick
        // 40.
        assertEquals(List.of("[Wren] Clan home reached."), run("tick 1"));
        ServerPlayer wren = l.player("Wren");
        assertEquals(Level.OVERWORLD, wren.level().dimension());
        assertEquals(new Vec3(503.5, 70, 505.5), wren.position());

        assertEquals(List.of("[Wren] You can teleport home again in 60 seconds."), run("Wren /clan home"));
        run("op Wren");
        // Bypass skips the 60-second cooldown; the second call turns it off again.
        run("Wren /clanadmin bypass");
        assertEquals(List.of("[Wren] Teleporting home in 2 seconds. Don't move or take damage."), run("Wren /clan home"));
        run("Wren /clanadmin bypass");

        assertEquals(List.of("[Wren] Home removed."), run("Wren /clan delhome"));
        assertEquals(List.of("[Wren] Your clan has no home set."), run("Wren /clan home"));
    }

    @Test
    void adminCommandsNeedLevelTwo() throws Exception {
        start("");
        run("login Alice 700 64 700", "login Bob 500 64 500", "Bob /clan create Blue", "Bob /clan claim");
        // Without op the clanadmin root is not available to the player at all.
        assertEquals(List.of("[Alice] Unknown command at position 0: <--[HERE]"), run("Alice /clanadmin info"));
        run("op Alice");

        assertTrue(run("Alice /clanadmin bypass").contains("[Alice] Protection bypass on."));
        assertTrue(run("Alice /clanadmin bypass").contains("[Alice] Protection bypass off."));
        // Block 700 lies in chunk 43.
        assertEquals(List.of("[Alice] Chunk 43, 43 is wilderness."), run("Alice /clanadmin info"));
        assertTrue(run("Alice /clanadmin adminclaim").contains("[Alice] Chunk 43, 43 is now server land."));
        assertEquals(List.of("[Alice] Chunk 43, 43 belongs to Server Land (claimed by Alice)."), run("Alice /clanadmin info"));
        assertEquals(List.of("[Bob] That chunk already belongs to Server Land."), run("move Bob 700 64 700", "Bob /clan claim"));
        assertTrue(run("Alice /clanadmin forceunclaim").contains("[Alice] Removed the claim on chunk 43, 43 (owner: Server Land)."));
        assertEquals(List.of("[Alice] This chunk is not claimed."), run("Alice /clanadmin forceunclaim"));

        assertTrue(run("move Alice 500 64 500", "Alice /clanadmin setlimit 5 Blue")
                .contains("[Alice] Clan Blue now has a claim bonus of 5. Its claim limit is 17."));
        assertEquals(List.of("[Alice] Chunk 31, 31 belongs to Blue (claimed by Bob).",
                "[Alice] Clan: 1 members, 1 of 17 chunks claimed (admin bonus: 5)."), run("Alice /clanadmin info"));
        assertTrue(run("Alice /clanadmin forceunclaim").contains("[Alice] Removed the claim on chunk 31, 31 (owner: Blue)."));
        assertEquals(List.of("[Bob] Claimed land: 0 of 17 chunks"), run("Bob /clan claims"));
        List<String> out = run("Alice /clanadmin forcedisband Blue");
        assertTrue(out.contains("[Alice] Clan Blue has been disbanded.") && out.contains("[Bob] The clan Blue has been disbanded."), out.toString());
        assertEquals(List.of("[Alice] That clan does not exist."), run("Alice /clanadmin setlimit 1 Blue"));
        assertEquals(List.of("[Bob] You don't belong to any clan."), run("Bob /clan claims"));
    }

    @Test
    void overLimitKeepThenGraceThenUnclaim() throws Exception {
        // Each member adds one claim to a base of one, so the clan's limit is 3 while Dan is in it
        // and 2 after he leaves.
        start("[claims]\nbaseClaims = 1\nclaimsPerMember = 1\noverLimitGraceHours = 1\n");
        run("login Alice 500 64 500", "login Dan 500 64 500", "Alice /clan create Red", "Alice /clan invite Dan", "Dan /clan accept");
        for (int x = 500; x <= 548; x += 16) {
            run("move Alice " + x + " 64 500", "Alice /clan claim");
            // The short sleep gives each claim a different time, which decides which claims count
            // as newest.
            Thread.sleep(3);
        }
        run("Dan /clan leave");
        // With the default action the clan stays over its limit and nothing is sent.
        assertEquals(List.of(), run("tick 20"));
        assertEquals("[Alice] Claimed land: 3 of 2 chunks", run("Alice /clan claims").get(0));

        ClanConfig.OVER_LIMIT_ACTION.set(ClanConfig.OverLimitAction.GRACE);
        String warn = "Clan land is 1 chunk(s) over its claim limit. Unclaim them within %s, or the newest claims will be removed.";
        assertEquals(List.of("[Alice] " + warn.formatted("1 h 0 min")), run("tick 20"));
        // 36000 ticks is 30 minutes, so Alice sees half of the hour left when she logs in again.
        run("tick 36000", "logout Alice");
        assertTrue(run("login Alice 500 64 500").contains("[Alice] " + warn.formatted("0 h 30 min")));
        assertEquals(List.of(), run("tick 35980"));
        // The other 30 minutes end here, and the newest claim, chunk 33, is removed.
        assertEquals(List.of("[Alice] 1 chunk(s) of your clan were unclaimed to get back within the claim limit of 2."), run("tick 20"));
        assertEquals(List.of("[Alice] Claimed land: 2 of 2 chunks", "[Alice] minecraft:overworld: [31, 31], [32, 31]"),
                run("Alice /clan claims"));

        ClanConfig.OVER_LIMIT_ACTION.set(ClanConfig.OverLimitAction.UNCLAIM);
        // The bonus of -1 drops the one-member limit from 2 to 1, and the UNCLAIM action removes
        // chunk 32 on the next check.
        run("/clanadmin setlimit -1 Red");
        assertEquals(List.of("[Alice] 1 chunk(s) of your clan were unclaimed to get back within the claim limit of 1."), run("tick 20"));
        assertEquals(List.of("[Alice] Claimed land: 1 of 1 chunks", "[Alice] minecraft:overworld: [31, 31]"), run("Alice /clan claims"));
    }

    /** Moves the player onto chunk (x, 0) of the overworld and runs the command there. */
    List<String> at(String who, int chunkX, String command) {
        // Stands the player in the middle of the chunk: chunk 20 gives block x 328.
        return run("move " + who + " " + (chunkX * 16 + 8) + " 64 8 minecraft:overworld", who + " /clan " + command);
    }

    @Test
    void eachClaimRefusal() throws Exception {
        // The listed dimension is one where claims are refused.
        start("[claims]\nbufferChunks = 1\nrequireAdjacent = true\ndimensions = [\"minecraft:the_end\"]\n");
        run("login Alice", "login Bob", "login Carl", "login Dan", "Alice /clan create Red", "Bob /clan create Blue",
                "Alice /clan invite Dan", "Dan /clan accept");
        assertEquals(List.of("[Carl] You don't belong to any clan."), at("Carl", 20, "claim"));
        assertEquals(List.of("[Dan] Your rank doesn't allow that."), at("Dan", 20, "claim"));
        assertEquals(List.of("[Alice] That chunk is too close to spawn (within 100 blocks)."), at("Alice", 6, "claim"));
        assertEquals(List.of("[Alice] Land can't be claimed in this dimension."),
                run("move Alice 200 64 8 minecraft:the_end", "Alice /clan claim"));
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 1 in total."), run("move Alice 40 64 40 minecraft:the_nether", "Alice /clan claim"));
        // Chunk 7 is accepted although Red's only land so far is in the nether.
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 2 in total."), at("Alice", 7, "claim"));
        assertEquals(List.of("[Alice] New land must touch land you already own."), at("Alice", 9, "claim"));
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 3 in total."), at("Alice", 8, "claim"));
        assertEquals(List.of("[Bob] That chunk already belongs to Red."), at("Bob", 8, "claim"));
        // Chunk 9 touches Red's chunk 8, inside the 1-chunk buffer; chunk 10 is far enough away.
        assertEquals(List.of("[Bob] Too close to the land of Red. Keep 1 chunks of distance."), at("Bob", 9, "claim"));
        assertEquals(List.of("[Bob] Claimed 1 chunk(s), 1 in total."), at("Bob", 10, "claim"));
        assertEquals(List.of("[Bob] That chunk belongs to Red, not to you."), at("Bob", 8, "unclaim"));
        assertEquals(List.of("[Dan] Your rank doesn't allow that."), at("Dan", 8, "unclaim"));
    }

    @Test
    void limitIsBasePlusMembersCappedPlusBonus() throws Exception {
        // The limit grows as 1 plus one per member up to the cap of 3, and the admin bonus is
        // added after the cap.
        start("[claims]\nbaseClaims = 1\nclaimsPerMember = 1\nmaxClaims = 3\n");
        run("login Alice", "login Dan", "login Eve", "Alice /clan create Red");
        at("Alice", 20, "claim");
        at("Alice", 21, "claim");
        assertEquals(List.of("[Alice] You have reached your claim limit of 2 chunks."), at("Alice", 22, "claim"));
        run("Alice /clan invite Dan", "Dan /clan accept");
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 3 in total."), at("Alice", 22, "claim"));
        run("Alice /clan invite Eve", "Eve /clan accept");
        assertEquals(List.of("[Alice] You have reached your claim limit of 3 chunks."), at("Alice", 23, "claim"));
        assertEquals(List.of("[console] Clan Red now has a claim bonus of 2. Its claim limit is 5."), run("/clanadmin setlimit 2 Red"));
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 4 in total."), at("Alice", 23, "claim"));
        // 3 - 9 would be -6, and the limit stays at 0 instead.
        assertEquals(List.of("[console] Clan Red now has a claim bonus of -9. Its claim limit is 0."), run("/clanadmin setlimit -9 Red"));
        assertEquals("[Alice] Claimed land: 4 of 0 chunks", run("Alice /clan claims").get(0));
    }

    @Test
    void landStaysConnectedToTheHome() throws Exception {
        start("[claims]\nrequireConnectedToHome = true\n");
        run("login Alice", "login Dan", "Alice /clan create Red", "Alice /clan invite Dan", "Dan /clan accept");
        // Chunk 24 can be claimed without touching the others because no home is set yet.
        for (int x : new int[] {20, 21, 22, 24}) at("Alice", x, "claim");
        assertEquals(List.of("[Alice] Home set at 328, 64, 8."), at("Alice", 20, "sethome"));
        assertEquals(List.of("[Alice] New land must connect to the land around your home."), at("Alice", 26, "claim"));
        assertEquals(List.of("[Alice] New land must connect to the land around your home."),
                run("move Alice 40 64 40 minecraft:the_nether", "Alice /clan claim"));
        // Chunk 23 links chunk 24 to the land around the home at chunk 20.
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 5 in total."), at("Alice", 23, "claim"));
        assertEquals(List.of("[Alice] The chunk with your home can't be unclaimed."), at("Alice", 20, "unclaim"));
        // Removing chunk 22 would leave 23 and 24 without a path to chunk 20.
        assertEquals(List.of("[Alice] Unclaiming that chunk would cut off land from your home."), at("Alice", 22, "unclaim"));
        assertEquals(List.of("[Alice] Unclaimed 1 chunk(s), 4 left."), at("Alice", 24, "unclaim"));

        ClanConfig.REQUIRE_CONNECTED_TO_HOME.set(false);
        // With the rule off, the home chunk can be unclaimed, which removes the home and tells
        // every member.
        List<String> out = at("Alice", 20, "unclaim");
        assertTrue(out.contains("[Dan] Your clan home was removed because its chunk was unclaimed.")
                && out.contains("[Alice] Unclaimed 1 chunk(s), 3 left."), out.toString());
        assertEquals(List.of("[Alice] Your clan has no home set."), run("Alice /clan delhome"));
    }

    @Test
    void homeRulesAndWarmupCancels() throws Exception {
        start("[extras]\nhomeWarmupSeconds = 1\nhomeAcrossDimensions = false\n");
        run("login Hal 328 64 8", "login Ivy 328 64 8", "Hal /clan create Gold", "Hal /clan claim", "Hal /clan sethome",
                "Hal /clan invite Ivy", "Ivy /clan accept");
        assertEquals(List.of("[Ivy] Your rank doesn't allow that."), run("Ivy /clan sethome"));
        assertEquals(List.of("[Ivy] Your rank doesn't allow that."), run("Ivy /clan delhome"));

        run("move Hal 400 64 8", "Hal /clan home", "move Hal 400.4 64 8.2");
        assertEquals(List.of(), run("tick 1"));
        // A move of about 0.45 blocks from the start is allowed, while 0.6 cancels the teleport.
        assertEquals(List.of("[Hal] Teleport cancelled: you moved."), run("move Hal 400.6 64 8", "tick 1"));
        run("Hal /clan home", "tick 10");
        l.player("Hal").hurt(new DamageSource("fall", null, null), 1f);
        assertEquals(List.of("[Hal] Teleport cancelled: you took damage."), run("tick 20"));
        // Hal stayed where the cancelled teleport left him.
        assertEquals(400.6, l.player("Hal").getX());
        assertEquals(List.of("[Hal] The home is in another dimension."),
                run("move Hal 40 64 40 minecraft:the_nether", "Hal /clan home"));

        Clan gold = ClanSavedData.get(l.server).byName("Gold").orElseThrow();
        Rank recruit = gold.rankOf(l.player("Ivy").getUUID()).orElseThrow();
        ClanService.setRankPermission(l.server, l.player("Hal").getUUID(), recruit.id(), RankPermission.USE_HOME, false);
        assertEquals(List.of("[Ivy] Your rank doesn't allow that."), run("move Ivy 400 64 8", "Ivy /clan home"));
        run("op Ivy");
        // Bypass lets Ivy teleport despite the revoked permission, and the one-second warmup ends
        // on the 20th tick.
        run("Ivy /clanadmin bypass", "Ivy /clan home", "tick 19");
        assertEquals(List.of("[Ivy] Clan home reached."), run("tick 1"));
        assertEquals(328.5, l.player("Ivy").getX());
    }

    @Test
    void overLimitSparesTheHomeAndGraceEndsWhenResolved() throws Exception {
        // The limit is a fixed 3 regardless of members, and over-limit land is removed right away.
        start("[claims]\nbaseClaims = 3\nclaimsPerMember = 0\noverLimitAction = \"UNCLAIM\"\n");
        run("login Alice", "Alice /clan create Red");
        for (int x = 20; x <= 22; x++) {
            at("Alice", x, "claim");
            Thread.sleep(3);
        }
        at("Alice", 22, "sethome");
        run("/clanadmin setlimit -1 Red");
        // Of the three chunks the newest, 22, holds the home, so the next newest, 21, is removed
        // instead.
        assertEquals(List.of("[Alice] 1 chunk(s) of your clan were unclaimed to get back within the claim limit of 2."), run("tick 20"));
        assertEquals("[Alice] minecraft:overworld: [20, 0], [22, 0]", run("Alice /clan claims").get(1));

        ClanConfig.OVER_LIMIT_ACTION.set(ClanConfig.OverLimitAction.GRACE);
        run("/clanadmin setlimit -2 Red", "tick 20");
        at("Alice", 20, "unclaim");
        // Unclaiming chunk 20 brings the clan to its limit of 1, which ends the grace period.
        assertTrue(run("tick 20").contains("[Alice] Clan land is back within its claim limit."));
        assertEquals(List.of(), run("logout Alice", "login Alice", "tick 20"));
    }
}
