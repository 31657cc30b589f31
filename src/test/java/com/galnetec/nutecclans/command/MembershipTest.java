/*
 * Exercises invites, leaving, kicking, promotion and demotion, rank assignment, ownership transfer
 * and argument completion by typing commands into a Launcher-run server. Before each test a fresh
 * world starts with Alice, Bob, Carol and Dan logged in and Alice owning Red; after each test the
 * server is stopped unless the test already stopped it. run feeds script lines and joins their
 * output, and join invites players into Red and has them accept. clicks reads the click actions
 * off the chat components a player received, and complete asks the command dispatcher for tab
 * completions as a given player.
 */
package com.galnetec.nutecclans.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.neoforged.fml.loading.Launcher;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Invites, leaving, member management, ranks and ownership through the typed commands. */
class MembershipTest {
    @TempDir
    Path world;
    /**
     * invitesExpireAndEndWithTheServer replaces this with a new Launcher on the same world.
     */
    Launcher l;

    @BeforeEach
    void start() throws Exception {
        l = new Launcher(world, false);
        run("login Alice", "login Bob", "login Carol", "login Dan", "Alice /clan create Red");
    }

    @AfterEach
    void stop() {
        // The check lets a test end its server with the stop script line without failing here.
        if (l.server.isRunning()) l.stop();
    }

    private List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) out.addAll(l.run(line));
        return out;
    }

    private Clan red() {
        // Every test expects Red to exist, since setup founds it.
        return ClanSavedData.get(l.server).byName("Red").orElseThrow();
    }

    /** Runs a command as the launcher does and returns each clickable text with its command in what {@code reader} got. */
    private List<String> clicks(String who, String command, String reader) {
        // The command goes straight to the server's command manager instead of through run, so the
        // received Components can be inspected with their styles.
        l.server.getCommands().performPrefixedCommand(CommandSourceStack.of(l.player(who)), command);
        List<String> out = new ArrayList<>();
        for (Component c : l.player(reader).systemMessages()) {
            ((MutableComponent) c).visit((text, style) -> {
                // Only non-empty segments with a click action are kept, as "label command", for
                // example "[Accept] /clan accept Red".
                if (style.getClickEvent() != null && !text.isEmpty()) out.add(text + " " + style.getClickEvent().getValue());
            }, Style.EMPTY);
        }
        run("tick 0");
        return out;
    }

    private void join(String... players) {
        // A bare accept works here because each player has just this one pending invite.
        for (String p : players) run("Alice /clan invite " + p, p + " /clan accept");
    }

    @Test
    void invitesAreListedAndAnsweredByCommandOrClick() {
        // Blue exists so it can later invite Carol and give her two pending invites.
        run("Dan /clan create Blue");
        assertEquals(List.of("[Accept] /clan accept Red", "[Decline] /clan decline Red"), clicks("Alice", "/clan invite Bob", "Bob"));
        assertEquals(List.of("[Bob] Pending invites (1):", "[Bob] - Red (invited by Alice)"), run("Bob /clan invites"));
        assertEquals(List.of("[Alice] Bob declined your invite.", "[Bob] Invite declined."), run("Bob /clan decline Red"));
        assertEquals(List.of("[Bob] You have no pending invites."), run("Bob /clan invites"));
        List<String> buttons = clicks("Alice", "/clan invite Bob", "Bob");
        // The accept command is cut from the Accept button's text, which shows the button runs an
        // ordinary typed command.
        assertEquals(List.of("[Alice] Bob joined the clan.", "[Bob] You joined the clan Red."),
                run("Bob " + buttons.get(0).substring("[Accept] ".length())));
        run("Alice /clan invite Carol", "Dan /clan invite Carol");
        // With invites from both Red and Blue, a bare accept is refused. After Carol declines Blue
        // (name given in lower case), a bare accept picks Red.
        assertEquals(List.of("[Carol] Add the name of the clan whose invite you mean. You have none or more than one pending."),
                run("Carol /clan accept"));
        assertEquals(List.of("[Carol] Invite declined.", "[Dan] Carol declined your invite."), run("Carol /clan decline blue"));
        assertTrue(run("Carol /clan accept").contains("[Carol] You joined the clan Red."));
    }

    @Test
    void inviteChecksTargetPermissionBlocksAndRoom() throws Exception {
        join("Bob");
        run("login Eve", "login Fay");
        assertEquals(List.of("[Alice] Zed is not online."), run("Alice /clan invite Zed"));
        assertEquals(List.of("[Alice] You can't do that to yourself."), run("Alice /clan invite Alice"));
        assertEquals(List.of("[Bob] Your rank doesn't allow that."), run("Bob /clan invite Carol"));
        assertEquals(List.of("[Carol] You don't belong to any clan."), run("Carol /clan invite Dan"));
        assertEquals(List.of("[Alice] Bob is already a member."), run("Alice /clan invite Bob"));
        // Blocking is done through ClaimService directly, and inviting a blocked player is
        // refused.
        ClaimService.blockPlayer(l.player("Alice"), "Carol");
        run("tick 0");
        assertEquals(List.of("[Alice] Carol is blocked. Unblock them first."), run("Alice /clan invite Carol"));
        // A cap of 3 is filled by Alice, Bob and Eve. Fay's accept then fails, yet her invite
        // stays: the header plus Red's entry makes 2 lines. New invites are refused once full.
        ClanConfig.MAX_MEMBERS.set(3);
        run("Alice /clan invite Eve", "Alice /clan invite Fay", "Eve /clan accept");
        assertEquals(List.of("[Fay] The clan is full (3 members)."), run("Fay /clan accept"));
        assertEquals(2, run("Fay /clan invites").size(), "a full clan keeps the invite");
        assertEquals(List.of("[Alice] The clan is full (3 members)."), run("Alice /clan invite Dan"));
    }

    @Test
    void invitesExpireAndEndWithTheServer() throws Exception {
        // A zero expiry makes the invite lapse at once, so it is neither listed nor acceptable.
        ClanConfig.INVITE_EXPIRE_MINUTES.set(0);
        run("Alice /clan invite Bob");
        assertEquals(List.of("[Bob] You have no pending invites."), run("Bob /clan invites"));
        assertEquals(List.of("[Bob] You have no pending invite from that clan."), run("Bob /clan accept Red"));
        ClanConfig.INVITE_EXPIRE_MINUTES.set(10);
        // A valid invite does not survive the stop and a restart on the same world.
        run("Alice /clan invite Bob", "stop");
        l = new Launcher(world, false);
        run("login Bob");
        assertEquals(List.of("[Bob] You have no pending invites."), run("Bob /clan invites"));
    }

    @Test
    void onePlayerOneGroup() {
        // Founding Blue drops Bob's pending Red invite, and he can no longer be invited while in
        // Blue.
        run("Alice /clan invite Bob", "Bob /clan create Blue");
        assertEquals(List.of("[Bob] You have no pending invites."), run("Bob /clan invites"), "founding drops invites");
        assertEquals(List.of("[Alice] Bob already belongs to another clan."), run("Alice /clan invite Bob"));
        // Joining Red removes Carol's other pending invite, from Blue.
        run("Alice /clan invite Carol", "Bob /clan invite Carol", "Carol /clan accept Red");
        assertEquals(List.of("[Carol] You have no pending invite from that clan."), run("Carol /clan accept Blue"));
        // The invite is sent while the rule is off, then the rule is turned back on. Accept checks
        // the rule again at that moment.
        ClanConfig.ONE_GROUP_PER_PLAYER.set(false);
        run("Alice /clan invite Bob");
        ClanConfig.ONE_GROUP_PER_PLAYER.set(true);
        assertEquals(List.of("[Bob] You must leave your current clan first."), run("Bob /clan accept Red"));
        ClanConfig.ONE_GROUP_PER_PLAYER.set(false);
        assertTrue(run("Bob /clan accept Red").contains("[Bob] You joined the clan Red."));
    }

    @Test
    void leaveIsForMembersOnly() {
        join("Bob");
        assertEquals(List.of("[Alice] Bob left the clan.", "[Bob] You left the clan Red."), run("Bob /clan leave"));
        assertEquals(List.of("[Bob] You don't belong to any clan."), run("Bob /clan leave"));
        assertEquals(List.of("[Alice] The owner can't leave. Hand over ownership or disband the clan instead."),
                run("Alice /clan leave"));
    }

    @Test
    void kickPromoteAndDemoteTellTheMembers() {
        join("Bob", "Carol");
        // Rank changes are announced to every member, including the target; one promote takes a
        // Recruit to Member.
        assertEquals(List.of("[Alice] Bob was promoted to Member by Alice.", "[Bob] Bob was promoted to Member by Alice.",
                "[Carol] Bob was promoted to Member by Alice."), run("Alice /clan promote Bob"));
        // The lower-case name still matches, and index 2 is Carol's line because lines come in
        // member order Alice, Bob, Carol.
        assertEquals("[Carol] Bob was demoted to Recruit by Alice.", run("Alice /clan demote bob").get(2));
        assertEquals(List.of("[Alice] Carol was kicked from the clan by Alice.", "[Bob] Carol was kicked from the clan by Alice.",
                "[Carol] You were kicked from the clan Red by Alice."), run("Alice /clan kick Carol"));
        assertEquals(List.of("[Carol] You don't belong to any clan."), run("Carol /clan info"));
    }

    @Test
    void rankOrderLimitsWhoMayManageWhom() {
        join("Bob", "Carol", "Dan");
        // Two promotions take Bob and Dan from Recruit through Member to Officer, while Carol
        // stays Recruit. An Officer cannot act on a peer or on the Leader, and can raise Carol
        // only to Member, one below his own rank (4 lines, one per member). Bob cannot be raised
        // to Leader.
        run("Alice /clan promote Bob", "Alice /clan promote Bob", "Alice /clan promote Dan", "Alice /clan promote Dan");
        assertEquals(List.of("[Carol] Your rank doesn't allow that."), run("Carol /clan kick Dan"));
        assertEquals(List.of("[Bob] You can't manage this member."), run("Bob /clan kick Dan"));
        assertEquals(List.of("[Bob] You can't manage this member."), run("Bob /clan demote Alice"));
        assertEquals(4, run("Bob /clan promote Carol").size());
        assertEquals(List.of("[Bob] They can't be promoted any higher."), run("Bob /clan promote Carol"));
        assertEquals(List.of("[Alice] They can't be promoted any higher."), run("Alice /clan promote Bob"));
        run("Alice /clan demote Carol");
        assertEquals(List.of("[Alice] They already have the lowest rank."), run("Alice /clan demote Carol"));
        assertEquals(List.of("[Alice] You can't do that to yourself."), run("Alice /clan kick Alice"));
        assertEquals(List.of("[Alice] Zed is not a member of your clan."), run("Alice /clan kick Zed"));
        // Transfer is for the owner only. setrank refuses the top rank and matches rank names
        // regardless of case.
        assertEquals(List.of("[Bob] Only the owner can do that."), run("Bob /clan transfer Dan confirm"));
        assertEquals(List.of("[Alice] The top rank belongs to the owner. Hand over ownership instead."),
                run("Alice /clan setrank Bob leader"));
        assertEquals(List.of("[Alice] They already have that rank."), run("Alice /clan setrank Bob Officer"));
        assertEquals(List.of("[Bob] You can only give ranks below your own."), run("Bob /clan setrank Carol officer"));
        assertEquals(List.of("[Alice] That rank doesn't exist."), run("Alice /clan setrank Bob King"));
    }

    @Test
    void setrankTakesDisplayNameOrTemplateId() throws Exception {
        join("Bob");
        Clan red = red();
        // Renaming the rank at index 2 to Knight keeps its template, so "member" below still
        // selects it and Bob is promoted to Knight.
        ClanService.renameRank(l.server, red.owner(), red.ranks().get(2).id(), "Knight");
        run("tick 0");
        assertEquals(List.of("[Alice] Bob was promoted to Knight by Alice.", "[Bob] Bob was promoted to Knight by Alice."),
                run("Alice /clan setrank Bob knight"));
        assertEquals("[Bob] Bob was demoted to Recruit by Alice.", run("Alice /clan setrank Bob recruit").get(1));
        assertEquals("[Bob] Bob was promoted to Knight by Alice.", run("Alice /clan setrank Bob member").get(1));
    }

    @Test
    void transferNeedsConfirm() {
        join("Bob");
        // Ownership stays with Alice until confirm. Afterwards she holds Officer and, no longer
        // owner, may leave.
        assertEquals(List.of("[Alice] Make Bob the new owner of your clan? You will no longer be the owner. "
                + "Click [Confirm] or type /clan transfer Bob confirm to confirm."), run("Alice /clan transfer Bob"));
        assertEquals(l.player("Alice").getUUID(), red().owner());
        assertEquals(List.of("[Alice] Bob is now the owner of the clan.", "[Bob] Bob is now the owner of the clan."),
                run("Alice /clan transfer Bob confirm"));
        assertTrue(run("Alice /clan info").contains("[Alice] Members (2): Bob (Leader), Alice (Officer)"));
        assertEquals(List.of("[Alice] You left the clan Red.", "[Bob] Alice left the clan."), run("Alice /clan leave"));
    }

    @Test
    void argumentsSuggestOnlinePlayersInvitingGroupsMembersAndRanks() {
        run("Alice /clan invite Bob", "Bob /clan accept", "Carol /clan create Blue", "Carol /clan invite Dan");
        // Dan's only pending invite is from Blue, so accept suggests just Blue. Kick suggests
        // members matching the typed prefix, and info offers every clan.
        assertEquals(List.of("Blue"), complete("Dan", "clan accept "));
        assertEquals(List.of("Bob"), complete("Alice", "clan kick B"));
        assertTrue(complete("Alice", "clan setrank Bob ").containsAll(List.of("Officer", "Recruit")));
        assertEquals(List.of("Blue", "Red"), complete("Dan", "clan info ").stream().sorted().toList());
        run("logout Dan");
        // After Dan logs out, invite suggests only online players, Alice herself included.
        assertEquals(List.of("Alice", "Bob", "Carol"), complete("Alice", "clan invite "));
    }

    private List<String> complete(String who, String input) {
        // The input has no leading slash. join waits for the suggestions, and only their texts are
        // returned.
        return l.server.getCommands().getDispatcher()
                .getCompletionSuggestions(input, CommandSourceStack.of(l.player(who))).join()
                .getList().stream().map(com.mojang.brigadier.suggestion.Suggestion::getText).toList();
    }
}
