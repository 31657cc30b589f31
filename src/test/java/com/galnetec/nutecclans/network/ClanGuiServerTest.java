/*
 * Sends the clan GUI's request payloads as a chosen player's client would, then checks the
 * ClanGuiData snapshots, RankLabelsPayload updates and chat messages each player received in
 * reply. Each test starts a Launcher with a client on a fresh world and logs players in by name,
 * with setup also done through chat commands via l.run. send() swaps the local client for a single
 * request and first clears every player's payloads and messages. Because of that, gui(), status()
 * and msgs() read only what that one request caused. Some tests change ClanConfig values directly
 * before sending.
 */
package com.galnetec.nutecclans.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnetec.nutecclans.client.gui.ClanScreen;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.JoinRequest;
import com.galnetec.nutecclans.data.MemberAction;
import com.galnetec.nutecclans.data.RankPermission;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The GUI's requests sent as the client sends them, and the ClanGuiData snapshots the players received. */
class ClanGuiServerTest {
    @TempDir
    Path world;
    Launcher l;

    @BeforeEach
    void start() throws Exception {
        // true starts a client, which sendToServer and the ClanScreen check need.
        l = new Launcher(world, true);
    }

    @AfterEach
    void stop() {
        l.stop();
    }

    private void login(String... names) {
        for (String n : names) l.run("login " + n);
    }

    /** Sends a payload from that player's client (the stand-in client plays as them for this one send). */
    private void send(String who, CustomPacketPayload payload) {
        // The previous local client is restored in finally, so even a failing send leaves the
        // player the launcher started with in place for later sends.
        ServerPlayer local = PacketDistributor.localClient();
        // Clearing first means a request that sends nothing leaves gui() returning null for
        // everyone.
        clear();
        PacketDistributor.setLocalClient(l.player(who));
        try {
            PacketDistributor.sendToServer(payload);
        } finally {
            PacketDistributor.setLocalClient(local);
        }
    }

    private void clear() {
        for (ServerPlayer p : l.server.getPlayerList().getPlayers()) {
            // Clears for every online player, not only the sender, because one request can reach
            // other members and page viewers.
            p.receivedPayloads().clear();
            p.systemMessages().clear();
        }
    }

    private List<String> msgs(String who) {
        return l.player(who).systemMessages().stream().map(Component::getString).toList();
    }

    /** The last snapshot the player received, or null. */
    private ClanGuiData gui(String who) {
        ClanGuiData last = null;
        // Keeps overwriting, so the newest snapshot since the last clear wins.
        for (CustomPacketPayload p : l.player(who).receivedPayloads()) if (p instanceof ClanGuiData d) last = d;
        return last;
    }

    private String status(String who) {
        ClanGuiData d = gui(who);
        // A missing status turns into the text null, and an error appends " !": "Nobody is not
        // online. !" is an error and "Invite sent to Bob." is not.
        return d.status().map(Component::getString).orElse(null) + (d.statusError() ? " !" : "");
    }

    private ClanGuiData.ClanView view(String who) {
        // Throws when the snapshot has no clan, so callers use it only for members.
        return gui(who).clan().orElseThrow();
    }

    private UUID id(String who) {
        return l.player(who).getUUID();
    }

    private UUID clan(String name) {
        return ClanSavedData.get(l.server).byName(name).orElseThrow().id();
    }

    private List<String> names(ClanGuiData.ClanView v) {
        return v.members().stream().map(ClanGuiData.MemberView::name).toList();
    }

    @Test
    void openSendsDirectoryAndInvitesOrTheOwnClanAndPage() {
        login("Alice", "Bob", "Carol", "Dave");
        l.run("Bob /clan create Blue");
        l.run("Bob /clan invite Alice");
        // Carol asks to join Blue with a note, which later shows in Bob's requests.
        send("Carol", new ClanGuiRequests.JoinGroup(clan("Blue"), false, "let me in"));
        // Bob blocks Dave by name, and Dave later appears among Blue's blocked players.
        send("Bob", new ClanGuiRequests.BlockPlayer(true, "Dave", new UUID(0, 0)));

        send("Alice", new ClanGuiRequests.Open());
        ClanGuiData d = gui("Alice");
        // Open marks the snapshot as one that opens the screen, and the client then shows
        // ClanScreen.
        assertTrue(d.open());
        assertTrue(Minecraft.getInstance().screen instanceof ClanScreen);
        assertTrue(d.clan().isEmpty());
        assertEquals(1, d.groups().size());
        ClanGuiData.GroupSummary g = d.groups().get(0);
        // Blue's summary shows one member, one online and join policy 1, under which a join
        // becomes a request, as Carol's did.
        assertEquals(List.of("Blue", 1, 1, 1), List.of(g.name(), g.memberCount(), g.online(), g.joinPolicy()));
        assertEquals(List.of("Blue", "Bob"), List.of(d.invites().get(0).clanName(), d.invites().get(0).inviterName()));

        l.run("Alice /clan accept Blue");
        send("Alice", new ClanGuiRequests.BoardPost("Hello all"));
        // Bob's payloads are cleared by hand because l.run does not go through send(); /clan gui
        // opens the same view.
        l.player("Bob").receivedPayloads().clear();
        l.run("Bob /clan gui");
        assertTrue(gui("Bob").open());
        ClanGuiData.ClanView v = view("Bob");
        assertEquals(List.of("Blue", "Bob", true), List.of(v.name(), v.ownerName(), v.viewerIsOwner()));
        assertEquals(List.of("Bob", "Alice"), names(v));
        // Ranks are listed from the top rank down.
        assertEquals(List.of("Leader", "Officer", "Member", "Recruit"),
                v.ranks().stream().map(r -> r.name().getString()).toList());
        assertTrue(v.viewerHas(RankPermission.MANAGE_RELATIONS));
        assertEquals("let me in", v.requests().get(0).message());
        assertEquals("Dave", v.blocked().get(0).name());
        // Alice's board post counts as unread for Bob.
        assertEquals(1, v.boardUnread());
        assertTrue(gui("Bob").invites().isEmpty());

        send("Carol", new ClanGuiRequests.ViewGroup(clan("Blue")));
        d = gui("Carol");
        // ViewGroup refreshes without opening the screen; Carol's directory entry shows her
        // pending request, and the page lists the owner first.
        assertFalse(d.open());
        assertTrue(d.groups().get(0).requested());
        ClanGuiData.GroupPage page = d.page().orElseThrow();
        assertEquals(List.of("Bob", "Alice"), page.members().stream().map(ClanGuiData.PageMember::name).toList());
    }

    @Test
    void createInviteRespondLeaveAndDisbandReportTheirStatus() {
        login("Alice", "Bob");
        send("Alice", new ClanGuiRequests.Create("Red"));
        assertEquals("You founded the clan Red.", status("Alice"));
        assertEquals("Red", view("Alice").name());
        send("Alice", new ClanGuiRequests.Create("Green"));
        // A second clan is refused while Alice still belongs to Red.
        assertEquals("You must leave your current clan first. !", status("Alice"));

        send("Alice", new ClanGuiRequests.Invite(" Nobody "));
        // The name is trimmed before the lookup, so the message shows Nobody without the spaces.
        assertEquals("Nobody is not online. !", status("Alice"));
        send("Alice", new ClanGuiRequests.Invite("Bob"));
        assertEquals("Invite sent to Bob.", status("Alice"));
        assertEquals("Red", gui("Bob").invites().get(0).clanName());
        send("Bob", new ClanGuiRequests.RespondInvite(clan("Red"), false));
        assertEquals("Invite declined.", status("Bob"));
        // Declining removes the invite, so the accept that follows finds none.
        assertTrue(gui("Bob").invites().isEmpty());
        send("Bob", new ClanGuiRequests.RespondInvite(clan("Red"), true));
        assertEquals("You have no pending invite from that clan. !", status("Bob"));

        // A new invite is needed; afterwards members are listed in join order with the owner
        // first.
        send("Alice", new ClanGuiRequests.Invite("Bob"));
        send("Bob", new ClanGuiRequests.RespondInvite(clan("Red"), true));
        assertEquals("You joined the clan Red.", status("Bob"));
        assertEquals(List.of("Alice", "Bob"), names(view("Alice")));

        send("Bob", new ClanGuiRequests.Leave());
        assertEquals("You left the clan Red.", status("Bob"));
        assertTrue(gui("Bob").clan().isEmpty());
        assertEquals(List.of("Alice"), names(view("Alice")));
        send("Alice", new ClanGuiRequests.Leave());
        // The owner cannot leave, and the message tells her to disband instead.
        assertTrue(status("Alice").endsWith("disband the clan instead. !"));

        send("Alice", new ClanGuiRequests.Disband());
        assertEquals("Clan Red has been disbanded.", status("Alice"));
        assertTrue(gui("Alice").clan().isEmpty());
        // After disbanding, Alice has no clan and the directory is empty, because Red was the only
        // clan.
        assertTrue(gui("Alice").groups().isEmpty());
        send("Alice", new ClanGuiRequests.Disband());
        assertEquals("You don't belong to any clan. !", status("Alice"));
    }

    /** Alice owns Red; the others joined it in order, as recruits. */
    private void red(String... members) {
        // Each member must already be logged in, since invites go by online name.
        l.run("Alice /clan create Red");
        for (String m : members) {
            l.run("Alice /clan invite " + m);
            l.run(m + " /clan accept Red");
        }
    }

    private ClanGuiData.MemberView member(String viewer, String who) {
        return view(viewer).members().stream().filter(m -> m.name().equals(who)).findFirst().orElseThrow();
    }

    private UUID rank(String viewer, int index) {
        return view(viewer).ranks().get(index).id();
    }

    @Test
    void memberActionsAndSetRankFollowEachViewersMasks() {
        login("Alice", "Bob", "Carol");
        red("Bob", "Carol");
        send("Alice", new ClanGuiRequests.Open());
        // Each MemberAction has its own bit, and a viewer's mask for a member ORs together the
        // actions allowed.
        int kick = MemberAction.KICK.bit(), promote = MemberAction.PROMOTE.bit(), demote = MemberAction.DEMOTE.bit();
        // Bob is at the bottom rank, so Alice may kick, promote or transfer, but not demote him.
        assertEquals(kick | promote | MemberAction.TRANSFER.bit(), member("Alice", "Bob").actions());
        // Bit n is rank n in the list Leader, Officer, Member, Recruit, so 0b110 lets Alice give
        // Bob Officer or Member, but not Leader or his current Recruit.
        assertEquals(0b110, member("Alice", "Bob").assignableRanks());

        // PROMOTE moves Bob one rank up to Member, and SetRank with rank 1 then makes him Officer.
        send("Alice", new ClanGuiRequests.Member(id("Bob"), MemberAction.PROMOTE.ordinal()));
        assertEquals("Member", member("Bob", "Bob").rank().getString());
        send("Alice", new ClanGuiRequests.SetRank(id("Bob"), rank("Alice", 1)));
        assertEquals("Officer", view("Bob").viewerRank().getString());
        // As Officer, Bob may kick or promote Carol but do nothing to Alice, and 0b100 means the
        // only rank he may give Carol is Member.
        assertEquals(List.of(kick | promote, 0), List.of(member("Bob", "Carol").actions(), member("Bob", "Alice").actions()));
        assertEquals(0b100, member("Bob", "Carol").assignableRanks());

        send("Bob", new ClanGuiRequests.SetRank(id("Carol"), rank("Alice", 1)));
        assertEquals("You can only give ranks below your own. !", status("Bob"));
        send("Bob", new ClanGuiRequests.Member(id("Alice"), MemberAction.KICK.ordinal()));
        assertEquals("You can't manage this member. !", status("Bob"));
        send("Bob", new ClanGuiRequests.Member(id("Carol"), MemberAction.KICK.ordinal()));
        // Carol's own snapshot after the kick has no clan.
        assertTrue(gui("Carol").clan().isEmpty());
        assertEquals(List.of("Alice", "Bob"), names(view("Bob")));

        // TRANSFER hands ownership to Bob, who then heads the member list.
        send("Alice", new ClanGuiRequests.Member(id("Bob"), MemberAction.TRANSFER.ordinal()));
        assertFalse(view("Alice").viewerIsOwner());
        assertTrue(view("Bob").viewerIsOwner());
        assertEquals(List.of("Bob", "Alice"), names(view("Bob")));
    }

    private void rankEdit(String who, ClanService.RankOp op, UUID rank, String name, int perm, boolean value) {
        // Every edit carries all five fields; the tests pass an empty name, 0 and false where an
        // op does not need them.
        send(who, new ClanGuiRequests.RankEdit(op.ordinal(), rank, name, perm, value));
    }

    private List<String> ranks(String viewer) {
        return view(viewer).ranks().stream().map(r -> r.name().getString()).toList();
    }

    @Test
    void rankEditsChangeTheRanksEveryMemberSees() {
        login("Alice", "Bob");
        red("Bob");
        // CREATE refers to no existing rank, so it passes RankEdit.NONE as the rank id.
        UUID none = ClanGuiRequests.RankEdit.NONE;
        rankEdit("Alice", ClanService.RankOp.CREATE, none, "Scout", 0, false);
        // A new rank goes in just above Recruit, the bottom rank.
        assertEquals(List.of("Leader", "Officer", "Member", "Scout", "Recruit"), ranks("Bob"));
        // The id is read once, and the rank keeps it through the renames and moves below.
        UUID scout = rank("Bob", 3);
        rankEdit("Alice", ClanService.RankOp.RENAME, scout, "Ranger", 0, false);
        rankEdit("Alice", ClanService.RankOp.MOVE_UP, scout, "", 0, false);
        assertEquals(List.of("Leader", "Officer", "Ranger", "Member", "Recruit"), ranks("Bob"));
        rankEdit("Alice", ClanService.RankOp.MOVE_DOWN, scout, "", 0, false);
        assertEquals("Ranger", ranks("Bob").get(3));
        rankEdit("Alice", ClanService.RankOp.SET_PERMISSION, scout, "", RankPermission.INVITE.ordinal(), true);
        // Permissions arrive as a bitmask, and SET_PERMISSION with INVITE's ordinal sets INVITE's
        // bit.
        assertTrue((view("Bob").ranks().get(3).permissions() & RankPermission.INVITE.bit()) != 0);
        rankEdit("Alice", ClanService.RankOp.DELETE, scout, "", 0, false);
        assertEquals(List.of("Leader", "Officer", "Member", "Recruit"), ranks("Bob"));
        rankEdit("Bob", ClanService.RankOp.CREATE, none, "Scout", 0, false);
        // Bob, a recruit, may not edit ranks.
        assertEquals("Your rank doesn't allow that. !", status("Bob"));
    }

    @Test
    void textColorAndBackgroundReachMembersAndPageViewers() {
        login("Alice", "Bob", "Carol");
        red("Bob");
        // Carol views Red's page, so the later changes reach her as a page viewer.
        send("Carol", new ClanGuiRequests.ViewGroup(clan("Red")));
        send("Alice", new ClanGuiRequests.EditText(ClanService.InfoField.MOTD.ordinal(), "Meet at spawn"));
        assertEquals("Saved.", status("Alice"));
        assertEquals("Meet at spawn", view("Bob").motd());
        // A new MOTD is also announced to members in chat.
        assertEquals(List.of("Alice set a new message of the day: Meet at spawn"), msgs("Bob"));
        send("Alice", new ClanGuiRequests.EditText(ClanService.InfoField.DESCRIPTION.ordinal(), "We build\nand mine"));
        assertEquals("We build\nand mine", view("Bob").description());
        send("Alice", new ClanGuiRequests.EditText(ClanService.InfoField.STATEMENT.ordinal(), "Peace"));
        assertEquals("Peace", gui("Carol").page().orElseThrow().statement());

        send("Alice", new ClanGuiRequests.SetColor(0x80FF0000));
        // The top byte of the colour is dropped, so 0x80FF0000 is kept as 0xFF0000 for members and
        // for page viewers.
        assertEquals(0xFF0000, view("Bob").color());
        assertEquals(0xFF0000, gui("Carol").page().orElseThrow().color());
        send("Alice", new ClanGuiRequests.SetBackground(0x123456, 300));
        // An alpha of 300 is clamped to 255.
        assertEquals(List.of(0x123456, 255), List.of(view("Bob").background(), view("Bob").backgroundAlpha()));
        send("Bob", new ClanGuiRequests.SetColor(0x00FF00));
        assertEquals("Your rank doesn't allow that. !", status("Bob"));
    }

    private ClanGuiData.GroupSummary group(String viewer, String name) {
        return gui(viewer).groups().stream().filter(g -> g.name().equals(name)).findFirst().orElseThrow();
    }

    private void relation(String who, String other, ClanService.RelationOp op) {
        // The target clan goes by id and the op by its ordinal.
        send(who, new ClanGuiRequests.RelationRequest(clan(other), op.ordinal()));
    }

    /** Red: Alice (owner) and Carol; Blue: Bob (owner) and Dave. */
    private void redAndBlue() {
        // Members log in before red() and Blue's setup, because both invite by online name.
        login("Alice", "Bob", "Carol", "Dave");
        red("Carol");
        l.run("Bob /clan create Blue");
        l.run("Bob /clan invite Dave");
        l.run("Dave /clan accept Blue");
    }

    @Test
    void allianceProposedAcceptedAndEndedIsSeenByBothClans() {
        redAndBlue();
        relation("Alice", "Blue", ClanService.RelationOp.PROPOSE_ALLY);
        // After Red proposes, Dave's entry for Red shows relation 0, outgoing -1 and incoming 0,
        // Carol's entry for Blue shows outgoing 0, and Blue's members are told in chat.
        assertEquals(List.of(0, -1, 0), List.of(group("Dave", "Red").relation(), group("Dave", "Red").outgoing(), group("Dave", "Red").incoming()));
        assertEquals(0, group("Carol", "Blue").outgoing());
        assertEquals(List.of("Red offers your clan an alliance. Answer it in the Clans tab."), msgs("Dave"));

        relation("Bob", "Red", ClanService.RelationOp.ACCEPT);
        // Accepting sets relation 1 on both sides and resets the offer to -1, and Red's members
        // get the announcement.
        assertEquals(List.of(1, -1), List.of(group("Carol", "Blue").relation(), group("Carol", "Blue").outgoing()));
        assertEquals(1, group("Dave", "Red").relation());
        assertEquals(List.of("Blue and Red are now Allied."), msgs("Carol"));

        relation("Alice", "Blue", ClanService.RelationOp.END);
        // Ending the alliance takes both sides back to relation 0.
        assertEquals(0, group("Dave", "Red").relation());
        assertEquals(0, group("Carol", "Blue").relation());
    }

    @Test
    void joinPolicyRequestsAndApprovals() {
        login("Alice", "Bob", "Carol", "Dave");
        // Red holds only Alice, so Bob, Carol and Dave stay without a clan.
        red();
        UUID red = clan("Red");
        send("Bob", new ClanGuiRequests.JoinGroup(red, false, "let me in"));
        // Under the default policy the join becomes a request with its note, and Alice is told in
        // chat.
        assertEquals("Your request to join the clan Red was sent.", status("Bob"));
        assertEquals("let me in", view("Alice").requests().get(0).message());
        assertEquals(List.of("Bob asked to join your clan with the note \"let me in\". Answer it in the Clans menu."), msgs("Alice"));
        // The true flag withdraws the request instead of asking.
        send("Bob", new ClanGuiRequests.JoinGroup(red, true, ""));
        assertEquals("Join request withdrawn.", status("Bob"));
        assertTrue(view("Alice").requests().isEmpty());

        send("Bob", new ClanGuiRequests.JoinGroup(red, false, ""));
        send("Alice", new ClanGuiRequests.RespondJoin(id("Bob"), false));
        // A declined request is gone on both sides, and Bob is told.
        assertEquals(List.of("Your request to join the clan Red was declined."), msgs("Bob"));
        assertFalse(group("Bob", "Red").requested());
        assertTrue(view("Alice").requests().isEmpty());
        send("Bob", new ClanGuiRequests.JoinGroup(red, false, ""));
        send("Alice", new ClanGuiRequests.RespondJoin(id("Bob"), true));
        assertEquals("Red", view("Bob").name());
        assertEquals(List.of("Alice", "Bob"), names(view("Alice")));

        send("Alice", new ClanGuiRequests.SetJoinPolicy(0));
        assertEquals(0, group("Carol", "Red").joinPolicy());
        send("Carol", new ClanGuiRequests.JoinGroup(red, false, ""));
        // Policy 0 lets Carol join at once.
        assertEquals("You joined the clan Red.", status("Carol"));
        send("Alice", new ClanGuiRequests.SetJoinPolicy(2));
        assertEquals(2, group("Dave", "Red").joinPolicy());
        send("Dave", new ClanGuiRequests.JoinGroup(red, false, ""));
        // Policy 2 takes members by invite only.
        assertEquals("That clan takes new members by invite only. !", status("Dave"));
    }

    private RankLabelsPayload labels(String who) {
        // Keeps the last RankLabelsPayload since the last clear, or null.
        RankLabelsPayload last = null;
        for (CustomPacketPayload p : l.player(who).receivedPayloads()) if (p instanceof RankLabelsPayload r) last = r;
        return last;
    }

    private String label(RankLabelsPayload p, String who) {
        // A player mapped to an empty label gives the empty string.
        return p.labels().get(id(who)).map(Component::getString).orElse("");
    }

    @Test
    void presenceRefreshesMatesAndLabelsFollowLoginsAndRanks() throws Exception {
        login("Alice", "Bob");
        red("Bob");
        // The sleep puts before after anything stamped at login, so the lastSeen check proves the
        // stamp came from the logout.
        Thread.sleep(5);
        long before = System.currentTimeMillis();
        clear();
        l.run("logout Bob");
        // Alice's snapshot shows Bob offline, last seen at the logout, and Red with one member
        // online.
        assertFalse(member("Alice", "Bob").online());
        assertTrue(member("Alice", "Bob").lastSeen() >= before);
        assertEquals(1, group("Alice", "Red").online());

        clear();
        l.run("login Bob");
        assertTrue(member("Alice", "Bob").online());
        assertEquals(2, group("Alice", "Red").online());
        // On login Bob gets a full label set, marked replaceAll, covering everyone online.
        RankLabelsPayload all = l.player("Bob").receivedPayloads().stream()
                .filter(p -> p instanceof RankLabelsPayload r && r.replaceAll()).map(p -> (RankLabelsPayload) p)
                .findFirst().orElseThrow();
        assertEquals(List.of("Leader", "Recruit"), List.of(label(all, "Alice"), label(all, "Bob")));
        // Alice gets only Bob's entry, as a partial update.
        assertFalse(labels("Alice").replaceAll());
        assertEquals(Set.of(id("Bob")), labels("Alice").labels().keySet());
        assertEquals("Recruit", label(labels("Alice"), "Bob"));

        send("Alice", new ClanGuiRequests.Member(id("Bob"), MemberAction.PROMOTE.ordinal()));
        // A promotion sends the new label to both Alice and Bob.
        assertEquals("Member", label(labels("Alice"), "Bob"));
        assertEquals("Member", label(labels("Bob"), "Bob"));
    }

    @Test
    void rankEditsStayWithinMaxRanksAndBelowTheEditorsOwnRank() {
        login("Alice", "Bob");
        red("Bob");
        // Lowers the rank limit to 5; with four default ranks that leaves room for one more.
        ClanConfig.MAX_RANKS.set(5);
        UUID none = ClanGuiRequests.RankEdit.NONE;
        rankEdit("Alice", ClanService.RankOp.CREATE, none, "Scout", 0, false);
        assertEquals(5, view("Alice").maxRanks());
        rankEdit("Alice", ClanService.RankOp.CREATE, none, "Guard", 0, false);
        assertEquals("Your clan already has the most ranks allowed (5). !", status("Alice"));
        // Rank ids by position, read after Scout went in above Recruit.
        UUID leader = rank("Alice", 0), officer = rank("Alice", 1), member = rank("Alice", 2), scout = rank("Alice", 3);
        rankEdit("Alice", ClanService.RankOp.RENAME, scout, "officer", 0, false);
        // Name clashes ignore case, so officer matches Officer.
        assertEquals("There is already a rank called officer. !", status("Alice"));
        rankEdit("Alice", ClanService.RankOp.RENAME, scout, "Sc@ut", 0, false);
        assertEquals("Names may only use letters, digits, spaces, - and _. !", status("Alice"));
        // No rank may move above the Leader.
        rankEdit("Alice", ClanService.RankOp.MOVE_UP, officer, "", 0, false);
        assertEquals("That rank can't be moved there. !", status("Alice"));

        // Bob becomes Officer, and that rank gets the three rank-editing permissions.
        send("Alice", new ClanGuiRequests.SetRank(id("Bob"), officer));
        for (RankPermission p : List.of(RankPermission.MANAGE_RANKS, RankPermission.REORDER_RANKS, RankPermission.EDIT_RANK_PERMISSIONS))
            rankEdit("Alice", ClanService.RankOp.SET_PERMISSION, officer, "", p.ordinal(), true);
        rankEdit("Bob", ClanService.RankOp.RENAME, officer, "Captain", 0, false);
        // Even with those permissions, Bob may edit only ranks below his own Officer rank.
        assertEquals("You can only change ranks below your own. !", status("Bob"));
        rankEdit("Bob", ClanService.RankOp.RENAME, leader, "Boss", 0, false);
        // The top rank cannot be edited.
        assertEquals("The top rank can't be changed. !", status("Bob"));
        rankEdit("Bob", ClanService.RankOp.MOVE_UP, member, "", 0, false);
        // Member cannot move up past Bob's own Officer rank.
        assertEquals("That rank can't be moved there. !", status("Bob"));
        rankEdit("Bob", ClanService.RankOp.SET_PERMISSION, member, "", RankPermission.CHANGE_COLOR.ordinal(), true);
        // Bob may grant only the permissions he holds himself.
        assertEquals("You can only grant permissions you have yourself. !", status("Bob"));
        rankEdit("Bob", ClanService.RankOp.RENAME, member, "Soldier", 0, false);
        assertEquals("Soldier", ranks("Bob").get(2));

        rankEdit("Alice", ClanService.RankOp.DELETE, officer, "", 0, false);
        // Deleting Officer drops Bob to Recruit.
        assertEquals("Recruit", view("Bob").viewerRank().getString());
        rankEdit("Alice", ClanService.RankOp.DELETE, member, "", 0, false);
        rankEdit("Alice", ClanService.RankOp.DELETE, scout, "", 0, false);
        assertEquals(List.of("Leader", "Recruit"), ranks("Alice"));
        rankEdit("Alice", ClanService.RankOp.DELETE, rank("Alice", 1), "", 0, false);
        // Two ranks is the minimum a clan must keep.
        assertEquals("Your clan must keep at least two ranks. !", status("Alice"));
    }

    @Test
    void textFieldsKeepTheirOwnLengthAndTheLineLimit() {
        login("Alice");
        red();
        send("Alice", new ClanGuiRequests.EditText(ClanService.InfoField.MOTD.ordinal(), "x".repeat(201)));
        // MOTD is capped at 200 characters and statement at 300, while description accepts 301.
        assertEquals("The text is too long (at most 200 characters). !", status("Alice"));
        send("Alice", new ClanGuiRequests.EditText(ClanService.InfoField.STATEMENT.ordinal(), "x".repeat(301)));
        assertEquals("The text is too long (at most 300 characters). !", status("Alice"));
        send("Alice", new ClanGuiRequests.EditText(ClanService.InfoField.DESCRIPTION.ordinal(), "x".repeat(301)));
        assertEquals(301, view("Alice").description().length());
        StringBuilder lines = new StringBuilder("\u00a7c1");
        for (int i = 2; i <= 13; i++) lines.append('\n').append(i);
        send("Alice", new ClanGuiRequests.EditText(ClanService.InfoField.STATEMENT.ordinal(), lines.toString()));
        String[] kept = view("Alice").statement().split("\n");
        // The § sign is stripped, leaving c1, and 13 lines become 12, with the last two joined as
        // 1213.
        assertEquals(List.of(12, "c1", "1213"), List.of(kept.length, kept[0], kept[11]));
    }

    @Test
    void joinRequestsFollowPolicyLimitsAndExpiry() {
        login("Alice", "Bob", "Carol", "Dave");
        red("Bob");
        l.run("Carol /clan create Green");
        // Each player may have only one open join request.
        ClanConfig.MAX_PENDING_REQUESTS.set(1);
        UUID red = clan("Red");
        send("Dave", new ClanGuiRequests.JoinGroup(red, false, "first"));
        send("Dave", new ClanGuiRequests.JoinGroup(red, false, "second"));
        // A second request to the same clan replaces the note of the first and does not notify
        // Alice again.
        assertEquals("second", view("Alice").requests().get(0).message());
        assertTrue(msgs("Alice").isEmpty());
        send("Dave", new ClanGuiRequests.JoinGroup(clan("Green"), false, ""));
        // A request to Green would exceed the limit of one.
        assertEquals("You already have 1 open join requests. Withdraw one first. !", status("Dave"));
        send("Dave", new ClanGuiRequests.JoinGroup(clan("Green"), true, ""));
        // Withdrawing a request to Green that does not exist fails.
        assertEquals("There is no such join request. !", status("Dave"));
        send("Bob", new ClanGuiRequests.RespondJoin(id("Dave"), true));
        // Bob, a recruit, may neither answer requests nor change the policy.
        assertEquals("Your rank doesn't allow that. !", status("Bob"));
        send("Bob", new ClanGuiRequests.SetJoinPolicy(0));
        assertEquals("Your rank doesn't allow that. !", status("Bob"));
        send("Alice", new ClanGuiRequests.SetJoinPolicy(3));
        // Policy 3 gets no reply at all; no snapshot reaches Alice.
        assertNull(gui("Alice"));

        ClanSavedData data = ClanSavedData.get(l.server);
        long eightDays = System.currentTimeMillis() - 8 * 86_400_000L;
        // A request written straight into the saved data, dated eight days back.
        data.putJoinRequest(data.byId(red).orElseThrow(), new JoinRequest(UUID.randomUUID(), "Old", "", eightDays));
        ClanConfig.JOIN_REQUEST_EXPIRE_DAYS.set(10);
        send("Alice", new ClanGuiRequests.Open());
        // With a ten-day expiry it shows alongside Dave's request.
        assertEquals(2, view("Alice").requests().size());
        ClanConfig.JOIN_REQUEST_EXPIRE_DAYS.set(7);
        send("Alice", new ClanGuiRequests.Open());
        // At seven days it is dropped when the view is built.
        assertEquals(List.of("Dave"), view("Alice").requests().stream().map(ClanGuiData.RequestView::name).toList());
    }

    @Test
    void relationOffersChangeStateOnlyFromTheRightSide() {
        redAndBlue();
        relation("Carol", "Blue", ClanService.RelationOp.PROPOSE_ALLY);
        // Carol, a recruit, may not propose; a clan cannot relate to itself; END and ACCEPT need
        // an existing relation or offer.
        assertEquals("Your rank doesn't allow that. !", status("Carol"));
        relation("Alice", "Red", ClanService.RelationOp.PROPOSE_ALLY);
        assertEquals("Your clan can't have a relation with itself. !", status("Alice"));
        relation("Alice", "Blue", ClanService.RelationOp.END);
        assertEquals("There is no relation to end. !", status("Alice"));
        relation("Bob", "Red", ClanService.RelationOp.ACCEPT);
        assertEquals("There is no such offer. !", status("Bob"));

        relation("Alice", "Blue", ClanService.RelationOp.PROPOSE_ALLY);
        relation("Bob", "Red", ClanService.RelationOp.CANCEL);
        // Only the proposing side may cancel, so Bob's CANCEL finds no offer of his.
        assertEquals("There is no such offer. !", status("Bob"));
        relation("Bob", "Red", ClanService.RelationOp.DECLINE);
        // Blue declining tells Red, and Blue's view of Red has no incoming offer afterwards.
        assertEquals(List.of("Blue declined your offer."), msgs("Carol"));
        assertEquals(-1, group("Dave", "Red").incoming());
        relation("Alice", "Blue", ClanService.RelationOp.PROPOSE_ALLY);
        relation("Alice", "Blue", ClanService.RelationOp.CANCEL);
        // Withdrawing the offer tells Blue, and the incoming offer is cleared again.
        assertEquals(List.of("Red withdrew their offer."), msgs("Dave"));
        assertEquals(-1, group("Dave", "Red").incoming());

        relation("Alice", "Blue", ClanService.RelationOp.PROPOSE_ALLY);
        relation("Bob", "Red", ClanService.RelationOp.PROPOSE_ALLY);
        // Proposals from both sides make an alliance without an explicit ACCEPT.
        assertEquals(1, group("Carol", "Blue").relation());
        relation("Alice", "Blue", ClanService.RelationOp.PROPOSE_ALLY);
        // Proposing again while allied is refused.
        assertEquals("You can only make that offer while you are neutral towards them. !", status("Alice"));
    }
}
