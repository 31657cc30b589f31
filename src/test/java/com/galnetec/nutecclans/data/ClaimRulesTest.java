package com.galnetec.nutecclans.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnetec.nutecclans.config.ClanConfig;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules behind claims, limits and homes: each refusal, the limit arithmetic, warmup cancels. */
class ClaimRulesTest {
    @TempDir
    Path world;
    Launcher l;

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
        for (String line : lines) out.addAll(l.run(line));
        return out;
    }

    /** Moves the player onto chunk (x, 0) of the overworld and runs the command there. */
    List<String> at(String who, int chunkX, String command) {
        return run("move " + who + " " + (chunkX * 16 + 8) + " 64 8 minecraft:overworld", who + " /clan " + command);
    }

    @Test
    void eachClaimRefusal() throws Exception {
        start("[claims]\nbufferChunks = 1\nrequireAdjacent = true\ndimensions = [\"minecraft:the_end\"]\n");
        run("login Alice", "login Bob", "login Carl", "login Dan", "Alice /clan create Red", "Bob /clan create Blue",
                "Alice /clan invite Dan", "Dan /clan accept");
        assertEquals(List.of("[Carl] You don't belong to any clan."), at("Carl", 20, "claim"));
        assertEquals(List.of("[Dan] Your rank doesn't allow that."), at("Dan", 20, "claim"));
        assertEquals(List.of("[Alice] That chunk is too close to spawn (within 100 blocks)."), at("Alice", 6, "claim"));
        assertEquals(List.of("[Alice] Land can't be claimed in this dimension."),
                run("move Alice 200 64 8 minecraft:the_end", "Alice /clan claim"));
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 1 in total."), run("move Alice 40 64 40 minecraft:the_nether", "Alice /clan claim"));
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 2 in total."), at("Alice", 7, "claim"));
        assertEquals(List.of("[Alice] New land must touch land you already own."), at("Alice", 9, "claim"));
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 3 in total."), at("Alice", 8, "claim"));
        assertEquals(List.of("[Bob] That chunk already belongs to Red."), at("Bob", 8, "claim"));
        assertEquals(List.of("[Bob] Too close to the land of Red. Keep 1 chunks of distance."), at("Bob", 9, "claim"));
        assertEquals(List.of("[Bob] Claimed 1 chunk(s), 1 in total."), at("Bob", 10, "claim"));
        assertEquals(List.of("[Bob] That chunk belongs to Red, not to you."), at("Bob", 8, "unclaim"));
        assertEquals(List.of("[Dan] Your rank doesn't allow that."), at("Dan", 8, "unclaim"));
    }

    @Test
    void limitIsBasePlusMembersCappedPlusBonus() throws Exception {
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
        assertEquals(List.of("[console] Clan Red now has a claim bonus of -9. Its claim limit is 0."), run("/clanadmin setlimit -9 Red"));
        assertEquals("[Alice] Claimed land: 4 of 0 chunks", run("Alice /clan claims").get(0));
    }

    @Test
    void landStaysConnectedToTheHome() throws Exception {
        start("[claims]\nrequireConnectedToHome = true\n");
        run("login Alice", "login Dan", "Alice /clan create Red", "Alice /clan invite Dan", "Dan /clan accept");
        for (int x : new int[] {20, 21, 22, 24}) at("Alice", x, "claim");
        assertEquals(List.of("[Alice] Home set at 328, 64, 8."), at("Alice", 20, "sethome"));
        assertEquals(List.of("[Alice] New land must connect to the land around your home."), at("Alice", 26, "claim"));
        assertEquals(List.of("[Alice] New land must connect to the land around your home."),
                run("move Alice 40 64 40 minecraft:the_nether", "Alice /clan claim"));
        assertEquals(List.of("[Alice] Claimed 1 chunk(s), 5 in total."), at("Alice", 23, "claim"));
        assertEquals(List.of("[Alice] The chunk with your home can't be unclaimed."), at("Alice", 20, "unclaim"));
        assertEquals(List.of("[Alice] Unclaiming that chunk would cut off land from your home."), at("Alice", 22, "unclaim"));
        assertEquals(List.of("[Alice] Unclaimed 1 chunk(s), 4 left."), at("Alice", 24, "unclaim"));

        ClanConfig.REQUIRE_CONNECTED_TO_HOME.set(false);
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
        assertEquals(List.of("[Hal] Teleport cancelled: you moved."), run("move Hal 400.6 64 8", "tick 1"));
        run("Hal /clan home", "tick 10");
        l.player("Hal").hurt(new DamageSource("fall", null, null), 1f);
        assertEquals(List.of("[Hal] Teleport cancelled: you took damage."), run("tick 20"));
        assertEquals(400.6, l.player("Hal").getX());
        assertEquals(List.of("[Hal] The home is in another dimension."),
                run("move Hal 40 64 40 minecraft:the_nether", "Hal /clan home"));

        Clan gold = ClanSavedData.get(l.server).byName("Gold").orElseThrow();
        Rank recruit = gold.rankOf(l.player("Ivy").getUUID()).orElseThrow();
        ClanService.setRankPermission(l.server, l.player("Hal").getUUID(), recruit.id(), RankPermission.USE_HOME, false);
        assertEquals(List.of("[Ivy] Your rank doesn't allow that."), run("move Ivy 400 64 8", "Ivy /clan home"));
        l.server.getPlayerList().op(l.player("Ivy").getGameProfile());
        run("Ivy /clanadmin bypass", "Ivy /clan home", "tick 19");
        assertEquals(List.of("[Ivy] Clan home reached."), run("tick 1"));
        assertEquals(328.5, l.player("Ivy").getX());
    }

    @Test
    void overLimitSparesTheHomeAndGraceEndsWhenResolved() throws Exception {
        start("[claims]\nbaseClaims = 3\nclaimsPerMember = 0\noverLimitAction = \"UNCLAIM\"\n");
        run("login Alice", "Alice /clan create Red");
        for (int x = 20; x <= 22; x++) {
            at("Alice", x, "claim");
            Thread.sleep(3);
        }
        at("Alice", 22, "sethome");
        run("/clanadmin setlimit -1 Red");
        assertEquals(List.of("[Alice] 1 chunk(s) of your clan were unclaimed to get back within the claim limit of 2."), run("tick 20"));
        assertEquals("[Alice] minecraft:overworld: [20, 0], [22, 0]", run("Alice /clan claims").get(1));

        ClanConfig.OVER_LIMIT_ACTION.set(ClanConfig.OverLimitAction.GRACE);
        run("/clanadmin setlimit -2 Red", "tick 20");
        at("Alice", 20, "unclaim");
        assertTrue(run("tick 20").contains("[Alice] Clan land is back within its claim limit."));
        assertEquals(List.of(), run("logout Alice", "login Alice", "tick 20"));
    }
}
