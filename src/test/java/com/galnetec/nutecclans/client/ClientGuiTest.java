/*
 * Drives the clan GUI on a client launcher. Each test logs players in and runs commands, opens the
 * screen with key g, and clicks widgets by label or by drawn text. It then checks the strings the
 * screen drew, or the ClanView held by the open ClanScreen. Some steps call ClanService,
 * BoardServer or ClanGuiServer directly to change server state while the screen is open, and then
 * check that the same screen shows the change. start must run first, because every helper reads
 * the launcher it sets.
 */
package com.galnetec.nutecclans.client;

import static org.junit.jupiter.api.Assertions.*;

import com.galnetec.nutecclans.client.gui.ClanScreen;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.containers.ContainerLock;
import com.galnetec.nutecclans.containers.Locks;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.JoinPolicy;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.network.BoardServer;
import com.galnetec.nutecclans.network.ClaimMapData;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.network.ClanGuiServer;
import com.galnetec.nutecclans.network.LogsData;
import com.mojang.blaze3d.vertex.PoseStack;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clan GUI in the stand-in client: key G, the views and tabs, the client helpers, and the rules under them. */
class ClientGuiTest {
    /** The centre of the claims map (the player's own position) on the 640x360 GUI. */
    static final int MX = 201, MY = 209;

    /**
     * A fresh world folder for each test.
     */
    @TempDir
    Path world;
    /**
     * Stays null until start runs, which the after-each hook checks for.
     */
    Launcher l;

    @AfterEach
    void stop() {
        // A test that fails before start leaves no launcher to stop.
        if (l != null) l.stop();
    }

    private void start(String... lines) throws Exception {
        l = new Launcher(world, true);
        // Lines run in order, so a player must log in before any line that names them.
        for (String line : lines) l.run(line);
    }

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** The strings the open screen drew (without the positions the launcher prints), then the level's. */
    private List<String> screen() {
        // The pattern drops a leading "x,y " with optional minus signs, turning "12,-4 Join" into
        // "Join".
        return l.run("screen").stream().map(t -> t.replaceFirst("^-?\\d+,-?\\d+ ", "")).toList();
    }

    private void sees(String... texts) {
        List<String> s = screen();
        // Matches are on whole drawn strings, so "Invitations (1)" does not match "Invitations
        // (10)".
        for (String t : texts) assertTrue(s.contains(t), t + " not in " + s);
    }

    private void seesNo(String... texts) {
        List<String> s = screen();
        for (String t : texts) assertFalse(s.contains(t), t + " in " + s);
    }

    private List<String> click(String label) {
        return click(label, 0);
    }

    /** Clicks the n-th widget with this label; returns what the players were sent meanwhile. */
    private List<String> click(String label, int n) {
        // Draws once first, so the children read next belong to the current layout.
        screen();
        for (var c : mc().screen.children()) {
            // n is counted down only for visible widgets whose label matches, so n = 1 picks the
            // second such widget. The click lands at the widget's centre, for example x 100 and
            // width 40 give 120.
            if (c instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label) && n-- == 0) {
                return l.run("click " + (w.getX() + w.getWidth() / 2) + " " + (w.getY() + w.getHeight() / 2));
            }
        }
        // fail always throws, and its generic return type is what lets it stand as the return
        // value.
        return fail("no " + label + " in " + screen());
    }

    /** Clicks where this text was drawn. */
    private void clickText(String text) {
        screen();
        // Searches the texts recorded by the draw screen() just made, and clicks a little inside
        // the text's top-left corner.
        for (GuiGraphics.Text t : mc().lastGraphics().drawn()) {
            if (t.text().equals(text)) {
                l.run("click " + (t.x() + 2) + " " + (t.y() + 4));
                return;
            }
        }
        fail("no " + text + " in " + screen());
    }

    private long count(Class<?> payload) {
        // Counts every payload of that class Alice has received so far, so tests compare counts
        // taken before and after a step to tell whether anything was sent.
        return l.player("Alice").receivedPayloads().stream().filter(payload::isInstance).count();
    }

    private void keys(String key, int times) {
        for (int i = 0; i < times; i++) l.run("key " + key);
    }

    private UUID id(String player) {
        return l.player(player).getUUID();
    }

    private UUID clanOf(String player) {
        // The get() throws when the player has no clan.
        return ClanSavedData.get(l.server).primaryClanOf(id(player)).get().id();
    }

    private ClanGuiData.ClanView view() {
        // Fails with a cast error if another screen is open, and at get() when the viewer has no
        // clan.
        return ((ClanScreen) mc().screen).data().clan().get();
    }

    @Test
    void keyGAsksTheServerWhoseDataOpensAndUpdatesTheScreen() throws Exception {
        start("login Alice", "login Bob", "Bob /clan create Blue");
        l.run("key g");
        ClanScreen open = assertInstanceOf(ClanScreen.class, mc().screen);
        sees("Join", "Clans (1)");
        l.run("Bob /clan invite Alice");
        // The invite arrives while the screen is open and updates the same instance instead of
        // opening a new one.
        assertSame(open, mc().screen);
        sees("Invitations (1)", "from Bob");
        l.run("key escape");
        // Sent with false the screen closes, and sent with true and a message it opens again
        // showing that message.
        ClanGuiServer.send(l.player("Alice"), false, null, false);
        assertNull(mc().screen);
        ClanGuiServer.send(l.player("Alice"), true, Component.literal("Welcome"), false);
        assertInstanceOf(ClanScreen.class, mc().screen);
        sees("Welcome", "Invitations (1)");
        click("Name");
        l.run("type Red");
        click("Create");
        // Founding a clan switches the open screen from the join view to the clan tabs.
        sees("Members", "Settings", "Red", "You founded the clan Red.");
    }

    @Test
    void joinViewAnswersInvitesAsksToJoinAndJoins() throws Exception {
        start("login Alice", "login Bob", "login Carol", "login Dave", "login Eve");
        for (String s : List.of("Bob Blue", "Carol Cyan", "Dave Dark", "Eve Ember")) {
            l.run(s.split(" ")[0] + " /clan create " + s.split(" ")[1]);
            l.run(s.split(" ")[0] + " /clan invite Alice");
        }
        // Eve's clan Ember is the only one made OPEN, so it is the one the join at the end can
        // enter without an invite.
        ClanService.setJoinPolicy(l.server, id("Eve"), JoinPolicy.OPEN);
        l.run("key g");
        sees("Invitations (4)", "from Bob", "from Dave");
        // Eve's invite is not among the drawn rows until one of the four is declined.
        seesNo("from Eve");
        click("Decline");
        sees("Invitations (3)", "from Eve", "Invite declined.");
        click("Request");
        sees("Ask to join the clan Blue", "Optional, one line");
        l.run("type let me in");
        // The click returns what players received meanwhile, here the owner's notice carrying the
        // note.
        assertTrue(click("Send").contains("[Bob] Alice asked to join your clan with the note \"let me in\". Answer it in the Clans menu."));
        sees("Request sent", "Withdraw", "Your request to join the clan Blue was sent.");
        click("Withdraw");
        sees("Join request withdrawn.");
        seesNo("Request sent");
        click("Map");
        screen();
        sees("Move", "Claim", "Claims");
        click("Join");
        // After the first Join returns to the join view, the second widget labelled Join is
        // pressed, and the player lands in Ember as Recruit.
        click("Join", 1);
        sees("Members", "Ember", "Recruit", "You joined the clan Ember.");
    }

    @Test
    void rosterInvitesAnswersRequestsAndManagesMembers() throws Exception {
        start("login Alice", "login Bob", "login Carol", "login Dave", "login Eve", "Alice /clan create Red",
                "Alice /clan invite Bob", "Bob /clan accept");
        ClanService.requestJoin(l.server, id("Carol"), clanOf("Alice"), "hi");
        // An empty note is drawn as "(no note)".
        ClanService.requestJoin(l.server, id("Eve"), clanOf("Alice"), "");
        l.run("key g");
        sees("Join requests (2)", "\"hi\"", "(no note)");
        click("Player name");
        l.run("type a");
        // Typing "a" draws each suggestion split around the match, so Carol shows as "C" and "rol"
        // and Dave as "D" and "ve".
        sees("C", "rol", "D", "ve");
        clickText("D");
        assertTrue(click("Invite").contains("[Dave] Alice invited you to join the clan Red. The invite expires in 10 minutes. [Accept] [Decline]"));
        sees("Invite sent to Dave.");
        // Accept takes the first request (Carol's) and Decline the remaining one (Eve's), giving
        // three online members.
        click("Accept");
        click("Decline");
        sees("Carol", "3 of 3 online");
        seesNo("Eve", "Join requests (1)");
        click("Manage Bob");
        sees("Set rank", "Kick", "Make owner");
        // Set rank opens a list of rank names, and clicking one applies it at once.
        clickText("Set rank");
        clickText("Officer");
        // Bob is the second entry of the member list.
        assertEquals("Officer", view().members().get(1).rank().getString());
        click("Manage Bob");
        clickText("Kick");
        sees("Kick Bob?", "Bob will be removed from the clan Red.");
        click("Kick");
        seesNo("Bob");
        click("Manage Carol");
        // The text opens a confirmation, and the button with the same label confirms it.
        clickText("Make owner");
        click("Make owner");
        assertInstanceOf(ClanScreen.class, mc().screen);
        assertEquals("Carol", view().ownerName());
    }

    @Test
    void infoAndSettingsTabsSendWhatWasEnteredOrChosen() throws Exception {
        start("login Alice", "Alice /clan create Red", "key g");
        click("Info");
        for (String[] e : new String[][] {{"Message of the day", "Meet at six"}, {"Information", "We farm"}, {"Public statement", "Peace"}}) {
            click("Edit " + e[0]);
            // Each field starts empty with its own limit: 200 characters for the message of the
            // day, 500 for information and 300 for the statement.
            sees("Edit " + e[0], "0 / " + (e[1].equals("We farm") ? 500 : e[1].equals("Peace") ? 300 : 200));
            l.run("type " + e[1]);
            click("Save");
            sees(e[1], "Saved.");
        }
        click("Settings");
        // Clicks a swatch at index 4 of an 18-pixel grid, 7 pixels into the cell: x 94 + 72 + 7 =
        // 173, y 80 + 12 + 7 = 99.
        l.run("click " + (94 + 4 * 18 + 7) + " " + (80 + 12 + 7));
        sees("#FF5555");
        click("Hex color");
        keys("end", 1);
        // End and then seven backspaces clear the seven characters of "#FF5555" before the new
        // value is typed.
        keys("backspace", 7);
        l.run("type #3A7BD5");
        click("Apply");
        assertEquals(0x3A7BD5, view().color());
        // A swatch in a second grid 92 pixels lower, at index 1: x 119, y 191.
        l.run("click " + (94 + 18 + 7) + " " + (80 + 92 + 12 + 7));
        sees("#0F172A");
        l.run("click 457 215");
        sees("70%");
        // 70% of 255 is 178.5, which is stored as 179.
        assertEquals(179, view().backgroundAlpha());
        click("Closed");
        // The join policy is carried in the view as its ordinal.
        assertEquals(JoinPolicy.CLOSED.ordinal(), view().joinPolicy());
        click("Disband Clan");
        sees("Disband Clan Red?");
        click("Disband");
        // With the clan gone the screen falls back to the join view.
        sees("Found your own clan", "Clan Red has been disbanded.");
    }

    @Test
    void claimsTabPaintsZoomsPansAndSetsTheHome() throws Exception {
        // Block 500 lies in chunk 31 on both axes, the chunk drawn at MX, MY.
        start("login Alice 500 64 500", "Alice /clan create Red", "key g");
        click("Claims");
        screen();
        sees("Claimed: 0 of 12 chunks", "No home set");
        click("Claim");
        // Dragging 16 pixels east from the centre paints the player's chunk and the next one, 32,
        // 31.
        mc().drag(MX, MY, MX + 16, MY);
        sees("Claimed: 2 of 12 chunks", "Claimed 2 chunk(s), 2 in total.");
        assertTrue(ClientClaimMap.owner(ChunkPos.asLong(32, 31)).own());
        click("Unclaim");
        l.run("click " + MX + " " + MY);
        sees("Claimed: 1 of 12 chunks", "Unclaimed 1 chunk(s), 1 left.");
        // The hover names the chunk and its lowest block corner: chunk 34 starts at 34 × 16 = 544,
        // and chunk 31 at 496.
        assertTrue(mc().render(MX + 40, MY).contains("34, 31 (block 544, 496)"));
        click("+");
        assertTrue(mc().render(MX + 40, MY).contains("33, 31 (block 528, 496)"));
        click("−");
        click("Move");
        mc().drag(MX, MY, MX + 40, MY);
        // Panning moves the centre of the map off the player, and Me brings it back to 31, 31.
        assertTrue(mc().render(MX, MY).contains("28, 31 (block 448, 496)"));
        click("Me");
        assertTrue(mc().render(MX, MY).contains("31, 31 (block 496, 496)"));
        click("Claim");
        l.run("click " + MX + " " + MY);
        click("Set home here");
        sees("Home: 500, 64, 500", "Go home", "Home set at 500, 64, 500.");
        ClanConfig.HOME_COOLDOWN_SECONDS.set(0);
        assertEquals(List.of("[Alice] Teleporting home in 5 seconds. Don't move or take damage."), click("Go home"));
        click("Remove");
        sees("No home set", "Home removed.");
        // The second widget labelled Land is pressed, and clicking the map then selects that chunk
        // for its own settings.
        click("Land", 1);
        l.run("click " + MX + " " + MY);
        sees("Chunk 31, 31", "Use the defaults");
        long chunk = ChunkPos.asLong(31, 31);
        // -1 marks a chunk that has no flags of its own; turning off Use the defaults gives it a
        // real mask.
        assertEquals(-1, ClientClaimMap.flags(chunk));
        click("Use the defaults");
        assertNotEquals(-1, ClientClaimMap.flags(chunk));
        click("Keep outsiders out");
        assertTrue(LandFlag.KEEP_OUT.in(ClientClaimMap.flags(chunk)));
        click("Borders");
        assertTrue(ClientBorders.enabled());
        // Borders toggles the client-side setting on each press.
        click("Borders");
        assertFalse(ClientBorders.enabled());
    }

    @Test
    void landTabSetsFlagsAllyAccessAndBlocksPlayers() throws Exception {
        start("login Alice 500 64 500", "login Dave", "Alice /clan create Red", "key g");
        click("Land");
        click("Options");
        click("Anyone may place blocks");
        click("Break blocks");
        // Two scrolls down are needed before the Enter the land toggle can be clicked.
        mc().scroll(100, 150, -1);
        mc().scroll(100, 150, -1);
        click("Enter the land");
        assertTrue(LandFlag.PUBLIC_PLACE.in(view().landDefaults()));
        // Ally permissions are a mask of RankPermission bits.
        assertNotEquals(0, RankPermission.BREAK_BLOCKS.bit() & view().allyPermissions());
        assertTrue(view().alliesEnter());
        click("Blocked players");
        click("Player name");
        l.run("type d");
        clickText("Dave");
        click("Block");
        sees("Blocked players (1)", "Dave is now blocked.");
        click("Unblock");
        sees("Nobody is blocked.", "Player unblocked.");
        click("Options");
    }

    @Test
    void boardPostsPinsDeletesAndLogsShowIt() throws Exception {
        start("login Alice 500 64 500", "login Bob 500 64 500", "Alice /clan create Red", "Alice /clan invite Bob",
                "Bob /clan accept");
        // Posts go in through the server handler as Bob, with a supplier that gives the sending
        // player.
        for (String text : List.of("Hi", "Bye")) BoardServer.handlePost(new ClanGuiRequests.BoardPost(text), () -> l.player("Bob"));
        l.run("key g");
        click("Board (2)");
        sees("Board", "Hi", "Bye");
        // The post count leaves the label once the board is open.
        seesNo("Board (2)");
        click("New post");
        l.run("type Hello all");
        click("Post");
        sees("Alice", "Hello all", "Pin", "Delete", "Posted.");
        click("Pin");
        sees("Pinned", "Unpin");
        click("Delete");
        sees("Delete this post?", "The post by Alice will be removed for everyone.");
        // The first Delete opens the confirmation, and the second removes the post.
        click("Delete");
        seesNo("Hello all");
        click("Logs");
        click("Activity");
        sees("Posted: Hello all", "Pinned: Hello all", "Deleted a post by Alice: Hello all", "Founded the clan Red");
        click("Player");
        l.run("type zed");
        sees("No entries to show.");
        // Three backspaces clear the "zed" filter before switching views.
        keys("backspace", 3);
        click("Containers");
        sees("Item", "Where", "No entries to show.");
        click("Activity");
        l.run("Alice /clan claim");
        long logs = count(LogsData.class);
        click("Refresh");
        // Refresh asks the server once, and the new claim shows only after that reply.
        assertEquals(logs + 1, count(LogsData.class));
        sees("Claimed 1 chunk(s) in Overworld");
    }

    @Test
    void groupsTabShowsPagesAndAllianceActionsAndRanksTabEditsRanks() throws Exception {
        start("login Alice", "login Bob", "login Carol", "Bob /clan create Blue", "Carol /clan create Cyan",
                "Alice /clan create Red", "key g");
        click("Clans");
        sees("Clans (3)", "Bob", "Neutral", "Offer alliance");
        // Clicking a clan name opens its page, which lists its own members (Carol), not those of
        // the other clans.
        clickText("Cyan");
        sees("Carol");
        seesNo("Bob");
        click("Offer alliance");
        sees("You offered them an alliance.", "Withdraw offer");
        // Carol accepts through the service while the page is open, and the page updates in place.
        ClanService.relationAction(l.server, id("Carol"), clanOf("Alice"), ClanService.RelationOp.ACCEPT);
        sees("Allied with you", "End alliance");
        click("End alliance");
        sees("End the alliance with Cyan?");
        click("End alliance");
        sees("Neutral", "Offer alliance");

        click("Ranks");
        // The four default ranks out of a maximum of 10.
        sees("Ranks (4 of 10)", "Permissions of Officer");
        click("New");
        click("Rank name");
        l.run("type Scout");
        click("Save");
        clickText("Scout");
        click("Move up");
        assertEquals("Scout", view().ranks().get(2).name().getString());
        click("Rename");
        click("Rank name");
        // Five backspaces clear "Scout" before the new name.
        keys("backspace", 5);
        l.run("type Guide");
        click("Save");
        sees("Permissions of Guide");
        // Clicking a permission name toggles that bit on the selected rank.
        clickText("Invite players");
        assertTrue((view().ranks().get(2).permissions() & RankPermission.INVITE.bit()) != 0);
        click("Delete");
        sees("Delete the rank Guide?");
        click("Delete");
        sees("Ranks (4 of 10)");
        seesNo("Guide");
    }

    @Test
    void bordersRankLabelsAndContainerPanelKeepTheirDataAndDraw() throws Exception {
        start("login Alice 500 64 500", "login Bob 500 64 500", "Alice /clan create Red", "Alice /clan claim",
                "Alice /clan invite Bob", "Bob /clan accept", "key g");
        click("Claims");
        click("Borders");
        // Closing the screen keeps borders on, so the level still draws them.
        l.run("key escape");
        var buffers = mc().renderBuffers().bufferSource();
        int before = buffers.flushedVertices(RenderType.debugQuads());
        // With no screen open, the screen line gives only what the level drew.
        assertEquals(List.of("level: Recruit", "level: Recruit", "level: Bob"), l.run("screen"));
        // four edges, each a curtain and 12 rungs of four vertices
        assertEquals(4 * 13 * 4, buffers.flushedVertices(RenderType.debugQuads()) - before);

        l.run("move Alice 900 64 900");
        l.run("tick");
        before = buffers.flushedVertices(RenderType.debugQuads());
        assertEquals(List.of(), l.run("screen"), "Bob is out of name-tag range");
        // Once Alice is far away, no border quads are added either.
        assertEquals(before, buffers.flushedVertices(RenderType.debugQuads()));
        ClientBorders.setEnabled(false);

        l.run("move Alice 500 64 500");
        l.run("place Alice 501 64 501 minecraft:chest");
        l.run("use Alice 501 64 501");
        // A placed chest starts shared with the clan, and opening it draws the lock panel beside
        // the container.
        sees("Shared with Red", "Owner: Alice", "Placed it");
        click("Private");
        sees("Private to Alice", "Set the lock to Private");
        // The choice is checked against the lock stored on the server, not only the panel.
        assertEquals(ContainerLock.Mode.PRIVATE, Locks.lockAt(l.server.overworld(), new BlockPos(501, 64, 501)).mode());
        l.run("key escape");
        assertNull(mc().screen);
        // Escape closes the container as well, leaving the inventory menu.
        assertSame(l.player("Alice").inventoryMenu, l.player("Alice").containerMenu);

        l.run("logout Alice");
        mc().font.drawnInBatch.clear();
        mc().getEntityRenderDispatcher().render(l.player("Bob"), 1f, new PoseStack(), buffers, 0);
        // Only Bob's own name is drawn, so no rank label is left once the viewer has logged out.
        assertEquals(List.of("Bob"), mc().font.drawnInBatch, "the labels went with the logout");
    }

    @Test
    void theConfigScreenIsNeoForgesConfigurationScreen() throws Exception {
        start("login Alice");
        var container = Launcher.modContainer();
        // The mod container provides the config screen factory, and it is called with no parent
        // screen.
        var screen = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow().createScreen(container, null);
        mc().setScreen(assertInstanceOf(ConfigurationScreen.class, screen));
        sees("nutecclans configuration", "SERVER: nutecclans-server.toml");
    }

    @Test
    void tabsFollowTheViewersPermissions() throws Exception {
        start("login Alice", "login Carol", "Carol /clan create Cyan", "Carol /clan invite Alice", "key g");
        click("Accept");
        sees("Members", "Info", "Claims", "Land", "Board", "Clans", "Settings", "You joined the clan Cyan.");
        // A fresh Recruit sees neither logs, ranks nor the invite field.
        seesNo("Logs", "Ranks", "Invite");
        var cyan = ClanSavedData.get(l.server).byId(clanOf("Alice")).get();
        UUID recruit = cyan.rankOf(id("Alice")).get().id();
        ClanService.setRankPermission(l.server, id("Carol"), recruit, RankPermission.VIEW_CONTAINER_LOGS, true);
        ClanService.setRankPermission(l.server, id("Carol"), recruit, RankPermission.INVITE, true);
        // Granting the permissions adds the tabs to the open screen without opening it again.
        sees("Logs", "Invite");
        click("Logs");
        // Holding only the container-log permission opens the logs on the container columns.
        sees("Item", "Where");
        ClanService.setRankPermission(l.server, id("Carol"), recruit, RankPermission.VIEW_CONTAINER_LOGS, false);
        sees("Name", "Rank", "Invite");
        // Revoking the permission while Logs is shown moves the screen back to the member list.
        seesNo("Logs", "Item");
        click("Info");
        seesNo("Edit Message of the day");
        click("Settings");
        // Without the settings permission only Leave is offered, with a notice in place of the
        // controls.
        sees("Leave Clan", "Your rank can't change this");
        seesNo("Apply", "Open");
        click("Leave Clan");
        click("Leave");
        sees("Found your own clan", "You left the clan Cyan.");
    }

    @Test
    void paintingTakesOnlyFreeChunksOutsideSpawnOrOnlyOwnChunks() throws Exception {
        // Alice stands in chunk 7, 0 and Bob in chunk 9, 0, which he claims, so the map centre is
        // chunk 7.
        start("login Alice 120 64 8", "login Bob 152 64 8", "Bob /clan create Blue", "Bob /clan claim",
                "Alice /clan create Red", "key g");
        click("Claims");
        screen();
        click("Claim");
        long maps = count(ClaimMapData.class);
        mc().drag(MX - 26, MY, MX - 14, MY);
        mc().drag(MX + 20, MY, MX + 25, MY);
        // Each drag runs over chunks that cannot be taken, and only the payload count shows that
        // no request went out.
        assertEquals(maps, count(ClaimMapData.class), "chunks 5 and 6 lie in the spawn zone, 9 is Blue's: nothing is sent");
        // The drag from chunk 5 to chunk 9 takes only chunks 7 and 8, the free ones outside the
        // spawn zone.
        mc().drag(MX - 26, MY, MX + 25, MY);
        sees("Claimed 2 chunk(s), 2 in total.");
        click("Unclaim");
        maps = count(ClaimMapData.class);
        mc().drag(MX + 20, MY, MX + 25, MY);
        assertEquals(maps, count(ClaimMapData.class));
        // Unclaiming over the same span removes only Red's two chunks and leaves Bob's chunk 9.
        mc().drag(MX - 26, MY, MX + 25, MY);
        sees("Unclaimed 2 chunk(s), 0 left.");
        assertTrue(ClientClaimMap.owner(ChunkPos.asLong(9, 0)) != null);
    }

    @Test
    void logFiltersKeepTheRangeAndMatchingNames() throws Exception {
        start("login Alice", "Alice /clan create Red", "key g");
        click("Logs");
        click("Activity");
        long now = System.currentTimeMillis(), day = 86_400_000L;
        // The first argument is 0 for lines sent while the Activity view is open and 1 for the
        // Containers lines below.
        PacketDistributor.sendToPlayer(l.player("Alice"), new LogsData(0, List.of(
                new LogsData.Line(now, "Bob", "joined", List.of(), "", ""),
                new LogsData.Line(now - 3 * day, "Alice", "left", List.of(), "", ""),
                new LogsData.Line(now - 40 * day, "Abbot", "joined", List.of(), "", ""))));
        List<String> all = screen();
        assertTrue(all.containsAll(List.of("Bob", "Alice", "Abbot")), all.toString());
        // Today keeps only the line dated now, and 7 days adds the one from 3 days back; the
        // 40-day-old line shows only under All.
        click("Today");
        sees("Bob");
        seesNo("Alice", "Abbot");
        click("7 days");
        sees("Bob", "Alice");
        seesNo("Abbot");
        click("All");
        click("Player");
        // The name filter ignores case and matches inside names: "BO" keeps Bob and Abbot but not
        // Alice.
        l.run("type BO");
        sees("Bob", "Abbot");
        seesNo("Alice");
        keys("backspace", 2);
        click("Containers");
        PacketDistributor.sendToPlayer(l.player("Alice"), new LogsData(1, List.of(
                new LogsData.Line(now, "Bob", "added", List.of("3"), "minecraft:diamond", "1, 64, 2"),
                new LogsData.Line(now, "Eve", "took", List.of("1"), "minecraft:stone", "5, 64, 5"))));
        click("Item");
        // The item filter matches part of the item id, so "diamond" finds minecraft:diamond.
        l.run("type diamond");
        sees("Bob");
        seesNo("Eve");
        keys("backspace", 7);
        l.run("type minecraft:st");
        sees("Eve");
        seesNo("Bob");
        // Twelve backspaces clear "minecraft:st".
        keys("backspace", 12);
        click("Where");
        // "5, 64" matches the start of "5, 64, 5" but nowhere in "1, 64, 2".
        l.run("type 5, 64");
        sees("Eve");
        seesNo("Bob");
        keys("backspace", 5);
        click("Activity");
    }
}
