/*
 * Drives a server through Launcher scripts to check clan founding, info and listing, disband with
 * its timed confirmation, the clan and ally chat channels, and the configurable group word. Each
 * test calls start with an optional server TOML, then types lines through run and asserts on the
 * "[player] text" lines that come back. The helpers clan and id read saved clan data and player
 * UUIDs from the running server, so they only work after start. Config values set through
 * ClanConfig mid-test take effect on the next typed command.
 */
package com.galnetec.nutecclans.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.AuditLogData;
import com.galnetec.nutecclans.data.BoardData;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.DefaultRank;
import com.galnetec.nutecclans.data.RankPermission;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.Commands;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clan commands (create, info, list, disband, chat channels) and the configured group word, as typed. */
class ClanCommandsTest {
    /**
     * A fresh directory per test. The group-word test also opens a second world in a subdirectory
     * of it.
     */
    @TempDir
    Path world;
    /**
     * Null until start runs, and replaced on every later start.
     */
    Launcher l;

    @AfterEach
    void stop() {
        // The null check covers a test that failed before start. The running check lets start call
        // stop before any server is up, and lets a server already shut down be skipped.
        if (l != null && l.server.isRunning()) l.stop();
    }

    private void start(Path dir, String toml) throws Exception {
        // Shuts any earlier server first, so a second start in the same test does not leave two
        // servers running.
        stop();
        // A null toml leaves the defaults. Otherwise the file is written before the Launcher is
        // built, so the new server starts with those values.
        if (toml != null) {
            Files.createDirectories(dir.resolve("serverconfig"));
            Files.writeString(dir.resolve("serverconfig/nutecclans-server.toml"), toml);
        }
        l = new Launcher(dir, false);
    }

    /**
     * Feeds each line to the launcher as one script step and joins what every step printed, in
     * call order.
     */
    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(l.run(line));
        return out;
    }

    /**
     * Returns null rather than throwing, so tests can assert that a disbanded clan is gone.
     */
    private Clan clan(String name) {
        return ClanSavedData.get(l.server).byName(name).orElse(null);
    }

    private UUID id(String player) {
        return l.player(player).getUUID();
    }

    /** Alice founds Red and takes Bob in (Recruit); Carol stays outside. */
    private void redWithBob() {
        // Alice and Bob log in at the same spot. A chunk claimed by one can therefore be claimed
        // by the other once released.
        run("login Alice 500 64 500", "login Bob 500 64 500", "login Carol", "Alice /clan create Red",
                "Alice /clan invite Bob", "Bob /clan accept");
    }

    @Test
    void createMakesTheFounderLeader() throws Exception {
        start(world, null);
        run("login Alice");
        assertEquals(List.of("[Alice] You founded the clan Red."), run("Alice /clan create Red"));
        assertTrue(run("Alice /clan info").contains("[Alice] Members (1): Alice (Leader)"));
        Clan red = clan("Red");
        // Founding creates four ranks, and the founder's rank is built from the LEADER template.
        assertEquals(4, red.ranks().size());
        assertEquals(DefaultRank.LEADER, red.rankOf(id("Alice")).orElseThrow().template().orElseThrow());
    }

    @Test
    void createChecksNameRulesAndOneGroupPerPlayer() throws Exception {
        // The maximum of 2 is below the minimum of 4, and the message reports 4 to 4. "Red" (3
        // characters) is rejected, while "  Ab   c " is trimmed and its inner spaces collapsed to
        // "Ab c" (4 characters), which passes.
        start(world, "[groups]\nnameMinLength = 4\nnameMaxLength = 2\n");
        run("login Alice", "login Bob");
        assertEquals(List.of("[Alice] The name must be 4 to 4 characters long."), run("Alice /clan create Red"));
        assertEquals(List.of("[Alice] Names may only use letters, digits, spaces, - and _."),
                run("Alice /clan create R\u00e9!d"));
        assertEquals(List.of("[Alice] You founded the clan Ab c."), run("Alice /clan create   Ab   c "));
        // The clash check ignores case: "ab c" collides with "Ab c".
        assertEquals(List.of("[Bob] Another clan is already called ab c."), run("Bob /clan create ab c"));
        assertEquals(List.of("[Alice] You must leave your current clan first."), run("Alice /clan create Blue"));
        // With the rule off, Alice may found a second clan while still leading Ab c.
        ClanConfig.ONE_GROUP_PER_PLAYER.set(false);
        assertEquals(List.of("[Alice] You founded the clan Blue."), run("Alice /clan create Blue"));
    }

    @Test
    void infoShowsTheMotdToMembersOnlyAndListPages() throws Exception {
        start(world, null);
        redWithBob();
        // The MOTD is set through the service rather than by a command.
        ClanService.editText(l.server, id("Alice"), ClanService.InfoField.MOTD, "Meet at spawn");
        assertTrue(run("Bob /clan info").contains("[Bob] Message of the day: Meet at spawn"));
        // An outsider can look a clan up by its lower-case name and sees the member list, but not
        // the MOTD.
        List<String> outside = run("Carol /clan info red");
        assertTrue(outside.contains("[Carol] Members (2): Alice (Leader), Bob (Recruit)"), outside.toString());
        assertFalse(outside.toString().contains("Meet at spawn"));
        assertEquals(List.of("[Carol] You don't belong to any clan."), run("Carol /clan info"));
        assertEquals(List.of("[Carol] There is no clan called Nope."), run("Carol /clan info Nope"));
        // Ten more clans make 11 in all. Page 1 is a header plus 10 entries, 11 lines, with Red
        // sorted ahead of Zed0. Asking for page 7 of 2 shows the last page, holding only Zed9.
        for (int i = 0; i < 10; i++) run("login P" + i, "P" + i + " /clan create Zed" + i);
        List<String> page1 = run("Carol /clan list");
        assertEquals("[Carol] Clans (11), page 1 of 2:", page1.get(0));
        assertEquals(11, page1.size());
        assertEquals("[Carol] - Red (members: 2)", page1.get(1));
        assertEquals(List.of("[Carol] Clans (11), page 2 of 2:", "[Carol] - Zed9 (members: 1)"), run("Carol /clan list 7"));
    }

    @Test
    void disbandNeedsConfirmAndRemovesEverything() throws Exception {
        start(world, null);
        redWithBob();
        // The claim and Carol's pending invite give disband something more to remove.
        run("Alice /clan claim", "Alice /clan invite Carol");
        UUID red = clan("Red").id();
        // A board post is added directly so that clearing the board can be checked.
        BoardData.get(l.server).add(red, new BoardData.Post(UUID.randomUUID(), id("Alice"), "Alice", 1L, "hi", false), 50);
        // The log already holds entries from the earlier actions, so its later emptiness shows
        // disband cleared it.
        assertFalse(AuditLogData.get(l.server).entries(red).isEmpty());
        assertEquals(List.of("[Alice] Do you really want to disband the clan Red? This cannot be undone. "
                + "Click [Confirm] or type /clan disband confirm within 30 seconds."), run("Alice /clan disband"));
        // The first disband only asks; the clan still exists until confirmed.
        assertNotNull(clan("Red"));
        List<String> out = run("Alice /clan disband confirm");
        assertTrue(out.contains("[Alice] Clan Red has been disbanded."), out.toString());
        assertTrue(out.contains("[Bob] The clan Red has been disbanded."), out.toString());
        assertNull(clan("Red"));
        assertEquals(List.of("[Carol] You have no pending invites."), run("Carol /clan invites"));
        assertTrue(AuditLogData.get(l.server).entries(red).isEmpty());
        assertTrue(BoardData.get(l.server).posts(red).isEmpty());
        // Bob is clanless again, so he can found Blue. Standing where Alice claimed, he gets the
        // chunk as "1 in total", which shows Red's claim was released.
        run("Bob /clan create Blue");
        assertEquals(List.of("[Bob] Claimed 1 chunk(s), 1 in total."), run("Bob /clan claim"));
    }

    @Test
    void disbandConfirmMustBePendingAndInTime() throws Exception {
        start(world, null);
        redWithBob();
        // Owen owns a clan but never ran disband, so his confirm has nothing pending.
        run("login Owen", "Owen /clan create Own");
        assertEquals(List.of("[Owen] There is nothing to confirm. Run /clan disband first."), run("Owen /clan disband confirm"));
        assertEquals(List.of("[Bob] Only the owner of the clan can do that."), run("Bob /clan disband"));
        // With zero seconds and a 5 ms sleep, the request has already lapsed when confirm arrives,
        // so Red survives.
        ClanConfig.DISBAND_CONFIRM_SECONDS.set(0);
        run("Alice /clan disband");
        Thread.sleep(5);
        assertEquals(List.of("[Alice] There is nothing to confirm. Run /clan disband first."), run("Alice /clan disband confirm"));
        assertNotNull(clan("Red"));
    }

    @Test
    void channelsToggleOrSendOnceAndChatGetsTheTag() throws Exception {
        start(world, null);
        redWithBob();
        run("login Dan", "Dan /clan create Blue");
        // An alliance takes a proposal from each side.
        ClanService.relationAction(l.server, id("Alice"), clan("Blue").id(), ClanService.RelationOp.PROPOSE_ALLY);
        ClanService.relationAction(l.server, id("Dan"), clan("Red").id(), ClanService.RelationOp.PROPOSE_ALLY);
        run("tick 0");
        // In clan mode a message reaches the console and Red's members only; Carol is left out.
        assertEquals(List.of("[Alice] Chat mode: clan. Your messages go only to your clan."), run("Alice /clan c"));
        assertEquals(List.of("[console] [Clan] Alice: hello", "[Alice] [Clan] Alice: hello", "[Bob] [Clan] Alice: hello"),
                run("Alice hello"));
        assertEquals(List.of("[Alice] Chat mode: allies. Your messages go to your clan and its allies."), run("Alice /clan a"));
        // Ally mode also reaches Dan of Blue, and lines carry the sender's clan tag [Red].
        List<String> ally = run("Alice hey");
        assertTrue(ally.contains("[Dan] [Allies] [Red] Alice: hey") && ally.contains("[Bob] [Allies] [Red] Alice: hey"));
        assertFalse(ally.toString().contains("Carol"));
        // A second /clan a switches back to public rather than staying in ally mode.
        assertEquals(List.of("[Alice] Chat mode: public. Your messages go to everyone."), run("Alice /clan a"));
        // "c once" sends a single clan message (console, Alice, Bob = 3 lines) without changing
        // Bob's mode, so his next line goes public with the [Red] tag.
        assertEquals(3, run("Bob /clan c once").size(), "sent once; Bob stays public");
        assertTrue(run("Bob hi").contains("[Carol] [Red] <Bob> hi"));
        ClanConfig.CHAT_TAG.set(false);
        // With CHAT_TAG off, public lines lose the clan prefix.
        assertTrue(run("Bob hi").contains("[Carol] <Bob> hi"));
    }

    /**
     * Cancels every chat event at HIGH priority. It is registered only inside the try of the
     * permissions test.
     */
    public static class Canceller {
        @SubscribeEvent(priority = EventPriority.HIGH)
        public void onChat(ServerChatEvent event) {
            event.setCanceled(true);
        }
    }

    @Test
    void channelsFollowPermissionsAndCancelledChat() throws Exception {
        start(world, null);
        redWithBob();
        // A Recruit lacks ally chat by default.
        assertEquals(List.of("[Bob] Your rank doesn't allow that."), run("Bob /clan a hi"));
        run("Bob /clan c");
        Clan red = clan("Red");
        // Removing GROUP_CHAT from Bob's rank while he is in clan mode makes his next message
        // fail, and his mode drops to public.
        ClanService.setRankPermission(l.server, id("Alice"), red.rankOf(id("Bob")).orElseThrow().id(),
                RankPermission.GROUP_CHAT, false);
        assertEquals(List.of("[Bob] Your rank doesn't allow that."), run("Bob secret"));
        assertTrue(run("Bob open").contains("[Carol] [Red] <Bob> open"), "mode fell back to public");
        Canceller canceller = new Canceller();
        NeoForge.EVENT_BUS.register(canceller);
        try {
            // Even with chat events cancelled, clan-mode messages are still delivered in full,
            // while Bob's public line yields nothing.
            run("Alice /clan c");
            assertEquals(List.of("[console] [Clan] Alice: psst", "[Alice] [Clan] Alice: psst", "[Bob] [Clan] Alice: psst"),
                    run("Alice psst"));
            assertEquals(List.of(), run("Bob muted"));
        } finally {
            // The bus is static and shared, so the listener must come off in finally or later
            // tests would lose all public chat.
            NeoForge.EVENT_BUS.unregister(canceller);
        }
    }

    /**
     * Registers a bare "team" root so that the name derived from the group word is already taken.
     */
    public static class TeamCommand {
        @SubscribeEvent
        public void onRegister(RegisterCommandsEvent event) {
            event.getDispatcher().register(Commands.literal("team").executes(c -> 1));
        }
    }

    @Test
    void theGroupWordNamesCommandsAndMessages() throws Exception {
        TeamCommand other = new TeamCommand();
        NeoForge.EVENT_BUS.register(other);
        try {
            // Registered only around start, since commands are registered while the server starts.
            // With "team" taken, the player root becomes teams and the admin root teamsadmin, with
            // squad as an extra alias, and no clan root remains.
            start(world, "[terminology]\ngroupName = \"Team\"\ncommandAliases = [\"squad\"]\n");
        } finally {
            NeoForge.EVENT_BUS.unregister(other);
        }
        var root = l.server.getCommands().getDispatcher().getRoot();
        assertNotNull(root.getChild("teamsadmin"));
        assertNull(root.getChild("clan"));
        run("login Alice", "login Bob");
        assertEquals(List.of("[Alice] You founded the team Red."), run("Alice /squad create Red"));
        assertEquals(List.of("[Alice] Invite sent to Bob.",
                "[Bob] Alice invited you to join the team Red. The invite expires in 10 minutes. [Accept] [Decline]"),
                run("Alice /teams invite Bob"));
        assertEquals(List.of("[Alice] Bob joined the team.", "[Bob] You joined the team Red."), run("Bob /teams accept"));
        assertEquals(List.of("[Alice] Teams (1), page 1 of 1:", "[Alice] - Red (members: 2)"), run("Alice /squad list"));
        // The confirm hint repeats the alias that was typed, /squad.
        assertTrue(run("Alice /squad disband").get(0).contains("disband the team Red? This cannot be undone. Click [Confirm] or type /squad disband confirm"));
        assertTrue(run("Alice /squad disband confirm").contains("[Bob] The team Red has been disbanded."));

        // A second world with commandRootOverride gives guild and guildadmin, while messages still
        // say team. No team root exists now because TeamCommand is not registered.
        start(world.resolve("b"), "[terminology]\ngroupName = \"Team\"\ncommandRootOverride = \"Guild\"\n");
        root = l.server.getCommands().getDispatcher().getRoot();
        assertNotNull(root.getChild("guildadmin"));
        assertNull(root.getChild("team"));
        run("login Alice");
        assertEquals(List.of("[Alice] You founded the team Red."), run("Alice /guild create Red"));
    }
}
