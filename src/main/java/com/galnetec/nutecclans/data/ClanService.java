/*
 * Performs every group mutation as static methods, so it is never instantiated. Each public action
 * loads ClanSavedData from the server, resolves the actor's primary group, checks config rules,
 * rank permissions and rank hierarchy, and only then changes the data. It finishes with audit
 * entries, chat notifications, rank-label broadcasts and GUI refreshes. Invites live in
 * InviteManager; join requests, ranks and relations live in ClanSavedData; blocks live in
 * ClaimSavedData. Ranks are ordered with index 0 as the owner's rank and the last index as the
 * bottom rank. Every refusal is a ClanActionException built from a translation key.
 */
package com.galnetec.nutecclans.data;

import com.galnetec.nutecclans.command.CommandRegistrar;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.network.ClanGuiServer;
import com.galnetec.nutecclans.network.RankLabelSync;
import com.galnetec.nutecclans.term.Terms;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * All clan mutations: validation, audit log and player notifications.
 * Actions that are not permitted throw a {@link ClanActionException} carrying
 * a user-facing message.
 */
public final class ClanService {

    /** Max length of a custom rank name. */
    public static final int RANK_NAME_MAX = 16;

    /**
     * All members are static, so the private constructor only prevents instantiation.
     */
    private ClanService() {
    }

    // ---- lifecycle ----

    public static Clan create(MinecraftServer server, UUID ownerId, String rawName) throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);

        // "Already in a group" is reported before the name's rules.
        String name = normalizeName(rawName);
        // With the single-group rule on, belonging to any group, owned or not, prevents founding
        // another.
        if (ClanConfig.ONE_GROUP_PER_PLAYER.get() && !data.clansOf(ownerId).isEmpty()) {
            throw error("nutecclans.error.already_in_group", Terms.singular());
        }
        // Runs on the normalized name, so "  My   Clan " is checked as "My Clan" and collapsed
        // spaces do not count toward the length limit.
        validateName(name);
        if (data.isNameTaken(name)) {
            throw error("nutecclans.error.name_taken", Terms.singular(), name);
        }

        // Founding happens only after every check has passed, so a refused name leaves no partial
        // group behind.
        Clan clan = data.create(name, ownerId);
        if (ClanConfig.ONE_GROUP_PER_PLAYER.get()) {
            // Founding drops the founder's pending invites and join requests elsewhere.
            InviteManager.removeAllFor(ownerId);
            data.removeJoinRequestsBy(ownerId);
        }
        // Sends the founder's new rank label at once, because the saved data alone does not update
        // what clients display.
        RankLabelSync.broadcast(server, clan.members().keySet());
        audit(server, clan, ownerId, "created", clan.name());
        return clan;
    }

    /**
     * Only the owner may disband; rank permissions are not consulted at all.
     */
    public static void disband(MinecraftServer server, UUID requester, Clan clan) throws ClanActionException {
        if (!clan.owner().equals(requester)) throw error("nutecclans.error.not_owner", Terms.singular());
        // Passing the requester keeps the owner from being told about their own disband.
        removeGroup(server, requester, clan);
    }

    /** Admin override: removes the group without the ownership check. */
    public static void forceDisband(MinecraftServer server, Clan clan) {
        // With a null requester, uuid.equals(null) is false for every member, so all members
        // receive the disband notice.
        removeGroup(server, null, clan);
    }

    private static void removeGroup(MinecraftServer server, UUID requestingPlayer, Clan clan) {
        // The member set is copied before removal so that the later label broadcast, messages and
        // GUI refresh still reach everyone who belonged to the group.
        Set<UUID> members = Set.copyOf(clan.members().keySet());
        ClanSavedData.get(server).disband(clan);
        // Invites, claims, the audit log and the board are all keyed by the group id and are
        // cleared right after the group itself is removed.
        InviteManager.removeAllFrom(clan.id());
        ClaimService.onDisband(server, clan.id());
        AuditLogData.get(server).remove(clan.id());
        BoardData.get(server).removeBoard(clan.id());
        RankLabelSync.broadcast(server, members);
        for (UUID uuid : members) {
            // Skips only the requesting player; everyone else gets the red notice if online.
            if (uuid.equals(requestingPlayer)) continue;
            message(server, uuid, Component.translatable(
                            "nutecclans.disband.notify", Terms.singular(), clan.name())
                    .withStyle(ChatFormatting.RED));
        }
        // The GUI refresh runs last, after all state is gone, so the screens show the players
        // without this group.
        ClanGuiServer.refresh(server, members);
    }

    // ---- membership ----

    public static void invite(MinecraftServer server, UUID inviterId, ServerPlayer target) throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        // The inviter acts for their primary group, and the INVITE permission is checked before
        // anything about the target.
        Clan clan = ownClan(data, inviterId);
        require(clan, inviterId, RankPermission.INVITE);
        UUID targetId = target.getUUID();
        String targetName = target.getName().getString();

        // Inviting yourself is refused before the membership and block checks.
        if (targetId.equals(inviterId)) throw error("nutecclans.error.self");
        if (clan.isMember(targetId)) throw error("nutecclans.error.already_member", targetName);
        // Single-group games: an invite into a second group would be a dead letter
        // anyway (both join paths refuse while the target already has one).
        if (ClanConfig.ONE_GROUP_PER_PLAYER.get()
                && !data.clansOf(targetId).isEmpty()) {
            throw error("nutecclans.error.target_in_group", targetName, Terms.singular());
        }
        // A block is recorded per group and player, so a blocked player cannot be invited by any
        // member of this group.
        if (blocked(server, clan, targetId)) throw error("nutecclans.block.error.invite", targetName);
        // Capacity is checked here and checked again on accept, because the group may fill up
        // while the invite is pending.
        checkCapacity(clan);

        // The 60_000L literal makes the product a long: with 5 minutes the expiry is now + 300000
        // ms, and large minute values cannot overflow an int.
        long expires = System.currentTimeMillis() + ClanConfig.INVITE_EXPIRE_MINUTES.get() * 60_000L;
        // Stored under the target's id with the group id inside, which is how accept and decline
        // later find it by player and group.
        InviteManager.add(targetId, new InviteManager.Invite(clan.id(), inviterId, expires));

        // The current command root is read here so the click buttons still work when the root
        // command is registered under another name.
        String root = CommandRegistrar.activeRoot();
        // Clickable accept/decline buttons that run the matching command.
        MutableComponent accept = Component.translatable("nutecclans.invite.accept_button")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/" + root + " accept " + clan.name())));
        // Both buttons put the group's name, not its id, into the command they run.
        MutableComponent decline = Component.translatable("nutecclans.invite.decline_button")
                .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND,
                                "/" + root + " decline " + clan.name())));
        // The target is a live ServerPlayer, so the invite goes to them directly rather than
        // through message().
        target.sendSystemMessage(Component.translatable("nutecclans.invite.received",
                name(server, inviterId), Terms.singular(), clan.name(), ClanConfig.INVITE_EXPIRE_MINUTES.get(),
                accept, decline).withStyle(ChatFormatting.YELLOW));
        // Every member except the inviter hears about the invite.
        notifyMembers(server, clan, Component.translatable("nutecclans.invite.broadcast",
                name(server, inviterId), targetName), inviterId);
        audit(server, clan, inviterId, "invited", targetName);
        // Only the target's GUI is refreshed, so their screen shows the new pending invite.
        ClanGuiServer.refresh(server, List.of(targetId));
    }

    /** Accepts the pending invite from {@code clanId}; returns the joined clan. */
    public static Clan accept(MinecraftServer server, UUID playerId, UUID clanId) throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        // The invite is looked up by the player and the group together; a missing one gives
        // no_invite.
        InviteManager.Invite invite = InviteManager.get(playerId, clanId)
                .orElseThrow(() -> error("nutecclans.error.no_invite", Terms.singular()));
        // The group named by the invite may have been disbanded since it was sent.
        Clan clan = data.byId(invite.clanId()).orElse(null);
        if (clan == null) {
            // A dead invite is dropped before the error, so it does not keep showing up.
            InviteManager.remove(playerId, clanId);
            throw error("nutecclans.error.invite_gone", Terms.singular());
        }
        // The invite is consumed here too, because it can never succeed once the player is already
        // a member.
        if (clan.isMember(playerId)) {
            InviteManager.remove(playerId, clanId);
            throw error("nutecclans.error.already_member", name(server, playerId));
        }
        // The single-group rule refuses while the player is in any group.
        if (ClanConfig.ONE_GROUP_PER_PLAYER.get()
                && !data.clansOf(playerId).isEmpty()) {
            throw error("nutecclans.error.already_in_group", Terms.singular());
        }
        // The block check runs after the membership checks, and the now-useless invite is removed.
        if (blocked(server, clan, playerId)) {
            InviteManager.remove(playerId, clanId);
            throw error("nutecclans.block.error.you", Terms.singular());
        }
        // Capacity is checked last, right before join, which also clears this invite.
        checkCapacity(clan);
        join(server, data, clan, playerId);
        return clan;
    }

    /** Declines the pending invite from {@code clanId} and tells the inviter. */
    public static void decline(MinecraftServer server, UUID playerId, UUID clanId)
            throws ClanActionException {
        // A decline without a matching invite fails before anything is removed.
        InviteManager.Invite invite = InviteManager.get(playerId, clanId)
                .orElseThrow(() -> error("nutecclans.error.no_invite", Terms.singular()));
        // The invite is removed first, and then the inviter is told; message() reaches the inviter
        // only if they are online.
        InviteManager.remove(playerId, clanId);
        message(server, invite.inviter(), Component.translatable("nutecclans.invite.declined_inviter",
                        name(server, playerId))
                .withStyle(ChatFormatting.GRAY));
        // Refreshes only the decliner's GUI so the invite disappears from their screen.
        ClanGuiServer.refresh(server, List.of(playerId));
    }

    /** Chat-safe request note: newlines become spaces, `§` and control characters are stripped, at most 100 characters. */
    private static String cleanNote(String raw) {
        // Stops copying once MAX_MESSAGE characters are kept, so characters that are stripped do
        // not count toward the limit.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length() && sb.length() < JoinRequest.MAX_MESSAGE; i++) {
            char c = raw.charAt(i);
            // Each CR and LF becomes its own space with no collapsing: "hi\r\nthere" becomes "hi
            // there".
            if (c == '\n' || c == '\r') sb.append(' ');
            else if (c == '§' || Character.isISOControl(c)) continue;
            else sb.append(c);
        }
        // The final strip can shorten the text below the cap, and a note made only of newlines
        // ends up empty.
        return sb.toString().strip();
    }

    // ---- cross-group blocks ----

    /** Whether {@code clan} has blocked {@code playerId}. */
    private static boolean blocked(MinecraftServer server, Clan clan, UUID playerId) {
        // Blocks are kept in the claim data, keyed by the group id and the player id.
        return ClaimSavedData.get(server).isBlocked(clan.id(), playerId);
    }

    // ---- audit log ----

    /** Delegates to the shared {@link AuditLogData}. */
    private static void audit(MinecraftServer server, Clan clan, UUID actor, String type, Object... args) {
        // The varargs are passed through unchanged as arguments for the log entry.
        AuditLogData.add(server, clan.id(), actor, type, args);
    }

    /** Text for an audit-log rank argument: the custom name, or {@code @key} for defaults. */
    private static String rankArg(Rank rank) {
        // Custom name first; otherwise "@" plus the template's translation key, the same "@" form
        // setJoinPolicy and setRankPermission log; "?" when a rank has neither.
        return rank.customName().orElseGet(() -> rank.template()
                .map(t -> "@" + t.translationKey()).orElse("?"));
    }

    /** Adds {@code playerId} as a member of the lowest rank and announces it to the other members. */
    private static void join(MinecraftServer server, ClanSavedData data, Clan clan, UUID playerId) {
        // Clears a pending request and any invite for this group (joined == answered),
        // plus every other invite once the single-group rule is active.
        List<Rank> ranks = clan.ranks();
        // The last rank is the bottom one; deleteRank always keeps at least two ranks, so this
        // index is valid.
        data.addMember(clan, playerId, ranks.get(ranks.size() - 1).id());
        // The join counts as the answer to both a pending request and an invite from this group.
        data.removeJoinRequest(clan, playerId);
        InviteManager.remove(playerId, clan.id());
        if (ClanConfig.ONE_GROUP_PER_PLAYER.get()) {
            // Under the single-group rule, invites from every other group are also dropped.
            InviteManager.removeAllFor(playerId);
            // Joined elsewhere — pending requests at other groups no longer make sense.
            data.removeJoinRequestsBy(playerId);
        }
        // The joiner is excluded from the green broadcast; everyone else in the group sees it.
        notifyMembers(server, clan, Component.translatable("nutecclans.join.broadcast",
                name(server, playerId), Terms.singular()).withStyle(ChatFormatting.GREEN), playerId);
        audit(server, clan, playerId, "joined");
        // Sends the joiner's new label and refreshes them along with all members.
        changed(server, clan, Set.of(playerId));
    }

    // ---- join requests ----

    /**
     * Applies {@code playerId} to join {@code clanId}. OPEN groups admit immediately,
     * other groups store a join request for members who may approve it.
     *
     * @return true if the player joined immediately, false if a request was stored
     *         (a repeat application also returns false and replaces the stored request)
     */
    public static boolean requestJoin(MinecraftServer server, UUID playerId, UUID clanId, String rawMessage)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        // A group id that no longer resolves gives group_gone before any other check.
        Clan clan = data.byId(clanId).orElseThrow(
                () -> error("nutecclans.error.group_gone", Terms.singular()));
        // Checks run in order (member, single group, closed, blocked, full), so the first failing
        // rule decides the message.
        if (clan.isMember(playerId)) throw error("nutecclans.error.already_member", name(server, playerId));
        if (ClanConfig.ONE_GROUP_PER_PLAYER.get()
                && !data.clansOf(playerId).isEmpty()) {
            throw error("nutecclans.error.already_in_group", Terms.singular());
        }
        if (clan.joinPolicy() == JoinPolicy.CLOSED) throw error("nutecclans.error.closed", Terms.singular());
        if (blocked(server, clan, playerId)) throw error("nutecclans.block.error.you", Terms.singular());
        checkCapacity(clan);

        // OPEN groups skip the request step entirely and return true after join.
        if (clan.joinPolicy() == JoinPolicy.OPEN) {
            join(server, data, clan, playerId);
            return true;
        }

        // Records whether this is a repeat application, because the limit and the notifications
        // below depend on it.
        boolean already = clan.joinRequests().containsKey(playerId);
        // The limit counts pending requests across all groups; a repeat to the same group is
        // exempt because it replaces a request. With a limit of 3 and three requests pending
        // elsewhere, a fourth new one is refused.
        if (!already && data.requestedBy(playerId).size()
                >= ClanConfig.MAX_PENDING_REQUESTS.get()) {
            throw error("nutecclans.error.too_many_requests", ClanConfig.MAX_PENDING_REQUESTS.get());
        }
        // Re-applying replaces the stored request; members are only notified the first time.
        String message = cleanNote(rawMessage);
        // Stores a snapshot of the applicant's name and the time; respondRequest later prefers
        // this stored name.
        data.putJoinRequest(clan, new JoinRequest(playerId, name(server, playerId),
                message, System.currentTimeMillis()));

        // Audit and chat happen only for a first application; a repeat updates the stored note
        // without any notice.
        if (!already) {
            if (message.isEmpty()) {
                audit(server, clan, playerId, "request_sent");
            } else {
                // The audit type differs when a note is present, so the log can show the note
                // text.
                audit(server, clan, playerId, "request_sent_note", message);
            }
            // An empty component keeps the arguments of the received message the same whether or
            // not a note exists.
            Component note = message.isEmpty()
                    ? Component.empty()
                    : Component.translatable("nutecclans.request.note", message);
            for (UUID uuid : clan.members().keySet()) {
                // Only members whose rank holds APPROVE_REQUESTS are messaged, and only if they
                // are online.
                if (clan.hasPermission(uuid, RankPermission.APPROVE_REQUESTS)) {
                    message(server, uuid, Component.translatable("nutecclans.request.received",
                            name(server, playerId), Terms.singular(), note, Terms.pluralCap())
                            .withStyle(ChatFormatting.YELLOW));
                }
            }
        }
        // Members' GUIs are refreshed even on a repeat, so a replaced note shows up in the request
        // list.
        ClanGuiServer.refresh(server, clan.members().keySet());
        return false;
    }

    /** Applicant withdraws their pending request; silently audited, no one is notified. */
    public static void withdrawRequest(MinecraftServer server, UUID playerId, UUID clanId)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = data.byId(clanId).orElseThrow(
                () -> error("nutecclans.error.group_gone", Terms.singular()));
        // A player without a stored request in this group gets no_request, and nothing changes.
        if (!clan.joinRequests().containsKey(playerId)) throw error("nutecclans.error.no_request");
        data.removeJoinRequest(clan, playerId);
        // Audited for the record, but unlike a first application no one is sent a message.
        audit(server, clan, playerId, "request_withdrawn");
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    public static void respondRequest(MinecraftServer server, UUID actorId, UUID playerId, boolean accept)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        // The actor answers for their primary group, and the request is looked up there by the
        // applicant's id.
        Clan clan = ownClan(data, actorId);
        require(clan, actorId, RankPermission.APPROVE_REQUESTS);
        JoinRequest request = clan.joinRequests().get(playerId);
        if (request == null) throw error("nutecclans.error.no_request");
        // Prefer the name stored with the request.
        String who = request.name().isEmpty() ? name(server, playerId) : request.name();

        // Denying removes the request, logs the name, tells the applicant if online, and refreshes
        // both sides' GUIs.
        if (!accept) {
            data.removeJoinRequest(clan, playerId);
            audit(server, clan, actorId, "request_denied", who);
            message(server, playerId, Component.translatable(
                            "nutecclans.request.denied", Terms.singular(), clan.name())
                    .withStyle(ChatFormatting.GRAY));
            ClanGuiServer.refresh(server, clan.members().keySet());
            ClanGuiServer.refresh(server, List.of(playerId));
            return;
        }
        // This error comes after the request has been removed, so the caller sees a failure while
        // the request is already gone.
        if (ClanConfig.ONE_GROUP_PER_PLAYER.get()
                && !data.clansOf(playerId).isEmpty()) {
            // Joined elsewhere since applying — clear the stale request and stop.
            data.removeJoinRequest(clan, playerId);
            ClanGuiServer.refresh(server, clan.members().keySet());
            throw error("nutecclans.error.target_in_group", who, Terms.singular());
        }
        // A block recorded after the application also removes the request and refuses.
        if (blocked(server, clan, playerId)) {
            data.removeJoinRequest(clan, playerId);
            ClanGuiServer.refresh(server, clan.members().keySet());
            throw error("nutecclans.block.error.invite", who);
        }
        // A full group refuses, and the request stays stored so it can be approved later.
        checkCapacity(clan);
        // The applicant is told before the join; the approval is audited under the actor, then
        // join audits "joined" under the applicant.
        message(server, playerId, Component.translatable("nutecclans.request.approved",
                Terms.singular(), clan.name(), name(server, actorId)).withStyle(ChatFormatting.GREEN));
        audit(server, clan, actorId, "request_approved", who);
        join(server, data, clan, playerId);
    }

    public static void setJoinPolicy(MinecraftServer server, UUID actorId, JoinPolicy policy)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        // Any policy value is stored; requestJoin reads it as CLOSED refusing, OPEN admitting and
        // anything else storing a request.
        require(clan, actorId, RankPermission.CHANGE_JOIN_POLICY);
        data.setJoinPolicy(clan, policy);
        // Logged as "@" plus the policy's translation key, the same form rankArg uses for template
        // ranks.
        audit(server, clan, actorId, "join_policy", "@" + policy.translationKey());
        ClanGuiServer.refresh(server, clan.members().keySet());
        ClanGuiServer.refreshNoGroup(server); // players without a group see the new policy
    }

    public static Clan leave(MinecraftServer server, UUID playerId) throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, playerId);
        // The owner can never leave; the ways out are TRANSFER or disbanding.
        if (clan.owner().equals(playerId)) {
            throw error("nutecclans.error.owner_cannot_leave", Terms.singular());
        }
        // Taken before removal, so changed() can refresh everyone who was a member when the player
        // left.
        Set<UUID> before = Set.copyOf(clan.members().keySet());
        data.removeMember(clan, playerId);
        // The player is already removed, so the null exception still leaves them out of the
        // broadcast.
        notifyMembers(server, clan, Component.translatable("nutecclans.leave.broadcast",
                name(server, playerId), Terms.singular()).withStyle(ChatFormatting.GRAY), null);
        audit(server, clan, playerId, "left");
        changed(server, clan, Set.of(playerId), before);
        return clan;
    }

    /**
     * Which member actions {@code actor} may take on {@code target}, as a bit
     * mask ({@link MemberAction#bit()}); {@link #memberAction} checks again.
     */
    public static int allowedActions(Clan clan, UUID actor, UUID target) {
        // The bits come from MemberAction.bit(), and the mask only serves display; memberAction
        // runs check() again before acting.
        int mask = 0;
        for (MemberAction action : MemberAction.values()) {
            try {
                // check() signals a refusal only by throwing, so a normal return is what sets the
                // bit.
                check(clan, actor, target, action);
                mask |= action.bit();
            } catch (ClanActionException ignored) {
                // not permitted — leave the bit cleared
            }
        }
        return mask;
    }

    // ---- member management ----

    /**
     * Shared precondition chain for promote/demote/kick;
     * {@link MemberAction#TRANSFER} only requires actor to be the owner.
     */
    private static void check(Clan clan, UUID actor, UUID target, MemberAction action)
            throws ClanActionException {
        // The generic message is used because this helper has no server to look up the target's
        // name.
        if (!clan.isMember(target)) {
            throw error("nutecclans.error.not_member_generic", Terms.singular());
        }
        if (actor.equals(target)) throw error("nutecclans.error.self");
        boolean actorIsOwner = clan.owner().equals(actor);
        // A lower index means a higher rank: 0 is the owner's rank and lowest is the bottom rank.
        int actorIdx = clan.rankIndexOf(actor);
        int targetIdx = clan.rankIndexOf(target);
        int lowest = clan.ranks().size() - 1;

        // TRANSFER needs only ownership: no rank permission and no hierarchy check apply.
        if (action == MemberAction.TRANSFER) {
            if (!actorIsOwner) throw error("nutecclans.error.not_owner_action");
            return;
        }

        // Every action other than PROMOTE and DEMOTE (KICK in practice here) maps to the KICK
        // permission.
        RankPermission needed = switch (action) {
            case PROMOTE -> RankPermission.PROMOTE;
            case DEMOTE -> RankPermission.DEMOTE;
            default -> RankPermission.KICK;
        };
        require(clan, actor, needed);

        // The owner cannot be managed; others only by the owner or a higher rank.
        boolean cannotManage = clan.owner().equals(target) || (!actorIsOwner && targetIdx <= actorIdx);
        // Without ownership, an actor at index 2 cannot manage a target at 2 or above, but can
        // manage one at 3.
        if (cannotManage) {
            throw error("nutecclans.error.cannot_manage");
        }
        // The new index targetIdx - 1 must stay at 1 or more and, for a non-owner, below the
        // actor. An actor at 1 may promote a target from 3 to 2, but not from 2 to 1.
        if (action == MemberAction.PROMOTE && (targetIdx - 1 < 1 || (!actorIsOwner && targetIdx - 1 <= actorIdx))) {
            throw error("nutecclans.error.top_rank");
        }
        // A target already at the bottom index cannot go lower.
        if (action == MemberAction.DEMOTE && targetIdx >= lowest) {
            throw error("nutecclans.error.bottom_rank");
        }
    }

    public static void memberAction(MinecraftServer server, UUID actorId, UUID target, MemberAction action)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        // Checked before check() so the error can name the target, which check() cannot do.
        if (!clan.isMember(target)) {
            throw error("nutecclans.error.not_member", name(server, target), Terms.singular());
        }
        check(clan, actorId, target, action);
        String targetName = name(server, target);
        String actorName = name(server, actorId);
        // Snapshot before mutating so a kicked member's GUI is refreshed too.
        Set<UUID> before = Set.copyOf(clan.members().keySet());
        switch (action) {
            case PROMOTE, DEMOTE -> {
                // A promotion moves to index - 1 and a demotion to index + 1; check() has already
                // kept both in range.
                Rank rank = clan.ranks().get(clan.rankIndexOf(target) + (action == MemberAction.PROMOTE ? -1 : 1));
                data.setRank(clan, target, rank.id());
                String key = action == MemberAction.PROMOTE ? "nutecclans.promote.broadcast" : "nutecclans.demote.broadcast";
                // The target is included in the broadcast, which names the new rank and the actor.
                notifyMembers(server, clan, Component.translatable(key, targetName, rank.displayName(), actorName), null);
                audit(server, clan, actorId, action == MemberAction.PROMOTE ? "promoted" : "demoted",
                        targetName, rankArg(rank));
                changed(server, clan, Set.of(target));
            }
            case KICK -> {
                // Removed before messaging, so the target gets only the direct kick notice, not
                // the group broadcast.
                data.removeMember(clan, target);
                message(server, target, Component.translatable(
                                "nutecclans.kick.target", Terms.singular(), clan.name(), actorName)
                        .withStyle(ChatFormatting.RED));
                notifyMembers(server, clan, Component.translatable("nutecclans.kick.broadcast",
                        targetName, Terms.singular(), actorName).withStyle(ChatFormatting.GRAY), null);
                audit(server, clan, actorId, "kicked", targetName);
                // Passing the earlier member set makes sure the kicked player's GUI is refreshed
                // although they are no longer a member.
                changed(server, clan, Set.of(target), before);
            }
            case TRANSFER -> {
                // Both the old and the new owner are passed to changed(), so both get new labels.
                data.transferOwnership(clan, target);
                notifyMembers(server, clan, Component.translatable("nutecclans.transfer.broadcast",
                        targetName, Terms.singular()).withStyle(ChatFormatting.GOLD), null);
                audit(server, clan, actorId, "transferred", targetName);
                changed(server, clan, Set.of(actorId, target));
            }
        }
    }

    /** Preconditions for setting {@code target} to the rank at {@code newIdx}. */
    private static void checkSetRank(Clan clan, UUID actor, UUID target, int newIdx)
            throws ClanActionException {
        // Uses the same hierarchy rule as check(): the owner is never a target, and a non-owner
        // can only change strictly lower ranks.
        if (!clan.isMember(target)) throw error("nutecclans.error.not_member_generic", Terms.singular());
        if (actor.equals(target)) throw error("nutecclans.error.self");
        boolean actorIsOwner = clan.owner().equals(actor);
        int actorIdx = clan.rankIndexOf(actor);
        int targetIdx = clan.rankIndexOf(target);
        if (clan.owner().equals(target) || (!actorIsOwner && targetIdx <= actorIdx)) {
            throw error("nutecclans.error.cannot_manage");
        }
        // An unknown rank id reaches here as -1 from setRank and is reported as invalid_rank.
        if (newIdx < 0 || newIdx >= clan.ranks().size()) throw error("nutecclans.error.invalid_rank");
        if (newIdx == targetIdx) throw error("nutecclans.error.already_rank");
        // Index 0 is the owner's rank and is never assigned this way, not even by the owner.
        if (newIdx == 0) throw error("nutecclans.error.owner_rank");
        // A non-owner at index 2 may assign index 3 or lower but not 2 or higher.
        if (!actorIsOwner && newIdx <= actorIdx) throw error("nutecclans.error.rank_too_high");
        // The permission check comes last: a smaller new index is a promotion and needs PROMOTE,
        // otherwise DEMOTE. A target at 4 moved to 2 needs PROMOTE, moved to 5 needs DEMOTE.
        require(clan, actor, newIdx < targetIdx ? RankPermission.PROMOTE : RankPermission.DEMOTE);
    }

    /**
     * Bitmask (bit {@code i} = rank index {@code i}) of the ranks {@code target}
     * could be assigned right now: editor preconditions plus the directional
     * permission — promoting needs PROMOTE, demoting needs DEMOTE.
     * {@link #setRank} enforces the same checks.
     */
    public static long assignableRanks(Clan clan, UUID actor, UUID target) {
        long mask = 0;
        // A long has 64 bits, so ranks past index 63 are never reported here.
        int count = Math.min(64, clan.ranks().size());
        for (int i = 0; i < count; i++) {
            try {
                checkSetRank(clan, actor, target, i);
                // With 5 ranks, a target at 3 and an owner holding both permissions, indices 1, 2
                // and 4 pass, giving 0b10110 = 22.
                mask |= 1L << i;
            } catch (ClanActionException ignored) {
            }
        }
        return mask;
    }

    /** Sets a member to any rank in the hierarchy; targets the exact rank. */
    public static void setRank(MinecraftServer server, UUID actorId, UUID target, UUID rankId)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        if (!clan.isMember(target)) {
            throw error("nutecclans.error.not_member", name(server, target), Terms.singular());
        }
        int newIdx = -1;
        List<Rank> ranks = clan.ranks();
        // Scans the whole list for the rank id; if no rank matches, newIdx stays -1 and
        // checkSetRank rejects it.
        for (int i = 0; i < ranks.size(); i++) if (ranks.get(i).id().equals(rankId)) newIdx = i;
        checkSetRank(clan, actorId, target, newIdx);
        // Read before setRank changes the target's index, so it reflects the direction of the
        // move.
        boolean up = newIdx < clan.rankIndexOf(target);
        Rank rank = ranks.get(newIdx);
        data.setRank(clan, target, rank.id());
        String key = up ? "nutecclans.promote.broadcast" : "nutecclans.demote.broadcast";
        // Reuses the promote and demote broadcast keys, chosen by direction, while the audit
        // records a separate set_rank type.
        notifyMembers(server, clan, Component
                .translatable(key, name(server, target), rank.displayName(), name(server, actorId)), null);
        audit(server, clan, actorId, "set_rank", name(server, target), rankArg(rank));
        changed(server, clan, Set.of(target));
    }

    /** A rank by exact (case-insensitive) display name or by template id. */
    public static Optional<Rank> rankByName(Clan clan, String name) {
        // The input is stripped once; ranks are scanned from the top rank down, so the first match
        // in rank order wins.
        String wanted = name.strip();
        for (Rank r : clan.ranks()) {
            if (r.displayName().getString().equalsIgnoreCase(wanted)
                    || r.template().map(t -> t.id().equalsIgnoreCase(wanted)).orElse(false)) {
                return Optional.of(r);
            }
        }
        return Optional.empty();
    }

    public enum InfoField { MOTD, DESCRIPTION, STATEMENT }

    /** Chat/text cleanup: strips formatting codes and control characters, enforces the line cap. */
    private static String cleanText(String raw, int maxLength) throws ClanActionException {
        StringBuilder sb = new StringBuilder();
        // The count starts at 1 for the first line; extra newlines are dropped so the text runs
        // on. With a limit of 3, "a\nb\nc\nd" becomes "a\nb\ncd".
        int lines = 1;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\n') {
                if (lines < ClanConfig.TEXT_MAX_LINES.get()) {
                    lines++;
                    sb.append('\n');
                }
            } else if (c == '§' || Character.isISOControl(c)) {
                continue;
            } else {
                sb.append(c);
            }
        }
        String text = sb.toString().strip();
        // Unlike cleanNote, too long text is rejected rather than cut, and the length is measured
        // after cleanup and strip.
        if (text.length() > maxLength) throw error("nutecclans.error.text_too_long", maxLength);
        return text;
    }

    public static void editText(MinecraftServer server, UUID actorId, InfoField field, String raw)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        // Each field has its own permission and its own configured length limit; the permission is
        // checked before the text is cleaned.
        switch (field) {
            case MOTD -> {
                require(clan, actorId, RankPermission.EDIT_MOTD);
                data.setMotd(clan, cleanText(raw, ClanConfig.MOTD_MAX_LENGTH.get()));
            }
            case DESCRIPTION -> {
                require(clan, actorId, RankPermission.EDIT_DESCRIPTION);
                data.setDescription(clan, cleanText(raw, ClanConfig.DESCRIPTION_MAX_LENGTH.get()));
            }
            case STATEMENT -> {
                require(clan, actorId, RankPermission.EDIT_STATEMENT);
                data.setStatement(clan, cleanText(raw, ClanConfig.STATEMENT_MAX_LENGTH.get()));
            }
        }
        // Locale.ROOT keeps the lowercasing independent of the server locale, giving types like
        // "edit_motd".
        audit(server, clan, actorId, "edit_" + field.name().toLowerCase(Locale.ROOT));
        // A new, non-empty MOTD is announced to the members in chat.
        if (field == InfoField.MOTD && !clan.motd().isEmpty()) {
            notifyMembers(server, clan, Component.translatable("nutecclans.motd.updated",
                    name(server, actorId), clan.motd()).withStyle(ChatFormatting.GOLD), null);
        }
        ClanGuiServer.refresh(server, clan.members().keySet());
        // Also refresh players viewing this group.
        ClanGuiServer.refreshViewersOf(server, Set.of(clan.id()));
    }

    public static void setColor(MinecraftServer server, UUID actorId, int rgb) throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        // The colour is stored without any check on its range.
        require(clan, actorId, RankPermission.CHANGE_COLOR);
        data.setColor(clan, rgb);
        // The mask drops any bits above RGB and %06X pads to six digits: 0xFF00 is logged as
        // "#00FF00".
        audit(server, clan, actorId, "color", String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF));
        // Rank labels are sent again along with the GUIs.
        RankLabelSync.broadcast(server, clan.members().keySet());
        ClanGuiServer.refresh(server, clan.members().keySet());
        // Also refresh players viewing this group.
        ClanGuiServer.refreshViewersOf(server, Set.of(clan.id()));
    }

    /** Sets the clan-screen background tint (RGB + alpha); needs CHANGE_COLOR. */
    public static void setBackground(MinecraftServer server, UUID actorId, int rgb, int alpha)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        // The background shares the CHANGE_COLOR permission with the group colour.
        require(clan, actorId, RankPermission.CHANGE_COLOR);
        data.setBackground(clan, rgb, alpha);
        audit(server, clan, actorId, "background", String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF),
                Math.round(alpha * 100F / 255F) + "%");
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    // ---- relations ----

    /** Relation actions between two groups. */
    public enum RelationOp { PROPOSE_ALLY, ACCEPT, DECLINE, CANCEL, END }

    /** Whether a relation of {@code kind} may be proposed from the current relation; only from neutral. */
    public static boolean canPropose(Relation.Kind kind, RelationType current) {
        // Returns true only when the current relation is NEUTRAL.
        return current == RelationType.NEUTRAL;
    }

    /**
     * Runs one relation action between the actor's clan and the other group.
     * Ending a relation needs no consent (both sides are informed); agreements
     * notify both clans.
     */
    public static void relationAction(MinecraftServer server, UUID actorId, UUID otherId, RelationOp op)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan own = ownClan(data, actorId);
        // Only the actor's own rank is checked; no consent from the other group is needed to run
        // the action.
        require(own, actorId, RankPermission.MANAGE_RELATIONS);
        Clan other = data.byId(otherId).orElseThrow(
                () -> error("nutecclans.error.group_gone", Terms.singular()));
        // The group cannot target itself.
        if (other.id().equals(own.id())) throw error("nutecclans.error.self_relation", Terms.singular());
        // The current relation is read from the actor's group's side.
        RelationType current = own.relationWith(other.id());
        String actorName = name(server, actorId);

        switch (op) {
            case PROPOSE_ALLY -> {
                Relation.Kind kind = Relation.Kind.ALLY;
                if (!canPropose(kind, current)) throw error("nutecclans.error.cannot_propose");
                // Proposing the kind the other side already proposed counts as
                // accepting.
                Optional<Relation.Proposal> theirs = own.proposalFrom(other.id());
                // When both sides propose the same kind, the second proposal becomes an agreement;
                // the early return is fine because applyAgreement refreshes GUIs itself.
                if (theirs.isPresent() && theirs.get().kind() == kind) {
                    applyAgreement(server, data, own, other, kind, false, actorId);
                    return;
                }
                // Both logs get an entry attributed to the same actor, each with the other group's
                // name.
                data.addProposal(own, other, kind);
                audit(server, own, actorId, "ally_offered", other.name());
                audit(server, other, actorId, "ally_offer_received", own.name());
                notifyBoth(server, own, other,
                        Component.translatable("nutecclans.relation.proposed_out",
                                actorName, kindName(kind), other.name()),
                        Component.translatable("nutecclans.relation.proposed_in",
                                own.name(), kindName(kind), Terms.singular(), Terms.pluralCap()));
            }
            case ACCEPT -> {
                // A proposal from the other group to this one is required, and it is rechecked
                // against the current relation.
                Relation.Proposal proposal = own.proposalFrom(other.id())
                        .orElseThrow(() -> error("nutecclans.error.no_proposal"));
                if (!canPropose(proposal.kind(), current)) {
                    data.removeProposal(other, own); // stale, the state moved on
                    throw error("nutecclans.error.cannot_propose");
                }
                applyAgreement(server, data, own, other, proposal.kind(), false, actorId);
            }
            case DECLINE -> {
                // Only confirms a proposal exists; the removal below uses the argument order from
                // other to own, matching who proposed.
                own.proposalFrom(other.id()).orElseThrow(() -> error("nutecclans.error.no_proposal"));
                data.removeProposal(other, own);
                audit(server, own, actorId, "ally_declined", other.name());
                audit(server, other, actorId, "ally_declined_by", own.name());
                notifyBoth(server, own, other,
                        Component.translatable("nutecclans.relation.declined_out", actorName, other.name()),
                        Component.translatable("nutecclans.relation.declined_in", own.name()));
            }
            case CANCEL -> {
                // Cancel looks from the other side, since it withdraws this group's own outgoing
                // proposal; it writes no audit entry.
                other.proposalFrom(own.id()).orElseThrow(() -> error("nutecclans.error.no_proposal"));
                data.removeProposal(own, other);
                notifyBoth(server, own, other,
                        Component.translatable("nutecclans.relation.cancelled_out", actorName, other.name()),
                        Component.translatable("nutecclans.relation.cancelled_in", own.name()));
            }
            case END -> {
                // An existing relation record is required; nothing_to_end otherwise.
                Relation rel = own.relation(other.id())
                        .orElseThrow(() -> error("nutecclans.error.nothing_to_end"));
                // The relation is reset to NEUTRAL with the fourth argument true, the parameter
                // applyAgreement names ownInitiated.
                data.setRelation(own, other, RelationType.NEUTRAL, true);
                audit(server, own, actorId, "ally_ended", other.name());
                audit(server, other, actorId, "ally_ended_by", own.name());
                // The name of the ended type is taken from the relation fetched before the reset.
                Component kindName = Component.translatable(rel.type().translationKey());
                notifyBoth(server, own, other,
                        Component.translatable("nutecclans.relation.ended_out", actorName, kindName, other.name()),
                        Component.translatable("nutecclans.relation.ended_in", own.name(), kindName));
            }
        }
        // Reached by every path except a proposal that turned into an agreement, which refreshed
        // inside applyAgreement.
        relationsChanged(server, own, other);
    }

    private static void applyAgreement(MinecraftServer server, ClanSavedData data, Clan own, Clan other,
                                       Relation.Kind kind, boolean ownInitiated, UUID actorId) {
        // The kind's result is the relation type stored between the two groups.
        data.setRelation(own, other, kind.result(), ownInitiated);
        audit(server, own, actorId, "ally_accepted", other.name());
        audit(server, other, actorId, "ally_accepted_by", own.name());
        Component result = Component.translatable(kind.result().translationKey());
        // Both groups get the same green message naming both groups and the result.
        Component message = Component.translatable("nutecclans.relation.agreed",
                own.name(), other.name(), result).withStyle(ChatFormatting.GREEN);
        notifyBoth(server, own, other, message, message);
        relationsChanged(server, own, other);
    }

    private static Component kindName(Relation.Kind kind) {
        // The translation key is built from the kind's id.
        return Component.translatable("nutecclans.relation.kind." + kind.id());
    }

    private static void notifyBoth(MinecraftServer server, Clan own, Clan other,
                                   Component toOwn, Component toOther) {
        // No one is excluded, so the actor also receives their own group's copy.
        notifyMembers(server, own, toOwn, null);
        notifyMembers(server, other, toOther, null);
    }

    private static void relationsChanged(MinecraftServer server, Clan a, Clan b) {
        // A set union, so a player in both groups is refreshed only once.
        Set<UUID> refresh = new HashSet<>(a.members().keySet());
        refresh.addAll(b.members().keySet());
        ClanGuiServer.refresh(server, refresh);
        // Also refresh players viewing either group.
        ClanGuiServer.refreshViewersOf(server, Set.of(a.id(), b.id()));
    }

    // ---- rank structure ----

    /** Rank structure actions. */
    public enum RankOp { CREATE, RENAME, DELETE, MOVE_UP, MOVE_DOWN, SET_PERMISSION }

    /**
     * Whether {@code actor} may manipulate the rank at {@code index} at all: the
     * owner any rank below the top, other members only strictly lower ranks
     * (same rule as member management). The top rank is never touchable.
     */
    public static boolean canTouchRank(Clan clan, UUID actor, int idx) {
        if (idx < 1 || idx >= clan.ranks().size()) return false; // owner rank is never touchable
        // A non-owner at index 2 may touch indices 3 up to the last one.
        return clan.owner().equals(actor) || idx > clan.rankIndexOf(actor);
    }

    /** Index of {@code rankId} if {@code actor} may touch it; throws otherwise. */
    private static int requireTouchable(Clan clan, UUID actor, UUID rankId)
            throws ClanActionException {
        // A negative index means the rank id is not in this group.
        int idx = clan.indexOfRank(rankId);
        if (idx < 0) throw error("nutecclans.error.invalid_rank");
        // The top rank gets its own message before the general touchability check.
        if (idx == 0) throw error("nutecclans.error.top_rank_locked");
        if (!canTouchRank(clan, actor, idx)) throw error("nutecclans.error.rank_too_high_edit");
        return idx;
    }

    /** Validates a custom rank name: 1 to {@link #RANK_NAME_MAX} ASCII letters/digits/spaces/_/-, unique in the clan. */
    private static String validateRankName(Clan clan, String raw, UUID ignoreRankId)
            throws ClanActionException {
        // Uses the same normalization as group names, so repeated spaces collapse before the 1 to
        // 16 length check.
        String name = normalizeName(raw);
        if (name.isEmpty() || name.length() > RANK_NAME_MAX) {
            throw error("nutecclans.error.rank_name_length", RANK_NAME_MAX);
        }
        // Rank names follow the same ASCII letters, digits, space, '-' and '_' rule as group
        // names.
        if (!name.chars().allMatch(c -> isAsciiLetterOrDigit(c) || c == ' ' || c == '-' || c == '_')) {
            throw error("nutecclans.error.name_chars");
        }
        // Display names must be unique within the clan.
        for (Rank r : clan.ranks()) {
            // ignoreRankId lets a rename keep its own name, for example to change its case; with
            // null, as on create, every rank is compared.
            if (!r.id().equals(ignoreRankId) && r.displayName().getString().equalsIgnoreCase(name)) {
                throw error("nutecclans.error.rank_name_taken", name);
            }
        }
        return name;
    }

    public static void createRank(MinecraftServer server, UUID actorId, String rawName)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        require(clan, actorId, RankPermission.MANAGE_RANKS);
        // The limit counts every rank, the owner's rank included.
        int max = ClanConfig.MAX_RANKS.get();
        if (clan.ranks().size() >= max) {
            throw error("nutecclans.error.too_many_ranks", Terms.singular(), max);
        }
        // Inserting at size - 1 places the new rank just above the bottom: with ranks 0 to 3, it
        // takes index 3 and the old bottom moves to 4, so new members still join at the same rank.
        int index = clan.ranks().size() - 1; // just above the bottom rank
        // A non-owner at index 3 in a group with 4 ranks would insert at 3, which is not below
        // them, so the creation is refused.
        if (!clan.owner().equals(actorId) && index <= clan.rankIndexOf(actorId)) {
            // A member may only create ranks that land below themselves.
            throw error("nutecclans.error.rank_too_high_edit");
        }
        String name = validateRankName(clan, rawName, null);
        // New rank starts with the current bottom rank's permissions.
        Rank lowest = clan.ranks().get(clan.ranks().size() - 1);
        // The copy takes the bottom rank's permissions, so a new rank starts with no more rights
        // than a fresh member.
        data.insertRank(clan, index, Rank.customCopy(name, lowest));
        audit(server, clan, actorId, "rank_created", name);
        rankStructureChanged(server, clan);
    }

    public static void renameRank(MinecraftServer server, UUID actorId, UUID rankId, String rawName)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        require(clan, actorId, RankPermission.MANAGE_RANKS);
        int idx = clan.indexOfRank(rankId);
        // Only the owner may rename the top rank; all other cases go through requireTouchable,
        // which also rejects an unknown id, since -1 is not 0.
        if (idx != 0 || !clan.owner().equals(actorId)) idx = requireTouchable(clan, actorId, rankId); // top rank only via its owner
        String name = validateRankName(clan, rawName, rankId);
        // The old name is captured before the rename so the audit can show both names.
        String oldName = rankArg(clan.ranks().get(idx));
        data.renameRank(clan.ranks().get(idx), name);
        audit(server, clan, actorId, "rank_renamed", oldName, name);
        rankStructureChanged(server, clan);
    }

    public static void deleteRank(MinecraftServer server, UUID actorId, UUID rankId)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        require(clan, actorId, RankPermission.MANAGE_RANKS);
        int idx = requireTouchable(clan, actorId, rankId);
        // The owner's rank plus at least one more must remain, which keeps the bottom-rank lookup
        // in join valid.
        if (clan.ranks().size() <= 2) throw error("nutecclans.error.last_rank", Terms.singular()); // keep owner + ≥1
        Rank rank = clan.ranks().get(idx);
        // Members of the deleted rank fall back to the lowest rank, or to the
        // rank above it when the lowest rank itself is deleted.
        int lowestIdx = clan.ranks().size() - 1;
        // With 5 ranks, deleting index 2 moves its members to 4; deleting the bottom at 4 moves
        // them to 3.
        Rank fallback = clan.ranks().get(idx == lowestIdx ? lowestIdx - 1 : lowestIdx);
        data.deleteRank(clan, rank, fallback);
        audit(server, clan, actorId, "rank_deleted", rankArg(rank));
        rankStructureChanged(server, clan);
    }

    public static void moveRank(MinecraftServer server, UUID actorId, UUID rankId, boolean up)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        require(clan, actorId, RankPermission.REORDER_RANKS);
        int idx = requireTouchable(clan, actorId, rankId);
        // Moving up lowers the index by one.
        int to = up ? idx - 1 : idx + 1;
        // Never into the owner's top position, never to a rank the actor may not touch.
        if (to < 1 || to >= clan.ranks().size() || !canTouchRank(clan, actorId, to)) {
            throw error("nutecclans.error.cannot_move_rank");
        }
        data.moveRank(clan, idx, to);
        audit(server, clan, actorId, up ? "rank_moved_up" : "rank_moved_down",
                rankArg(clan.ranks().get(to)));
        rankStructureChanged(server, clan);
    }

    public static void setRankPermission(MinecraftServer server, UUID actorId, UUID rankId,
                                         RankPermission permission, boolean granted)
            throws ClanActionException {
        ClanSavedData data = ClanSavedData.get(server);
        Clan clan = ownClan(data, actorId);
        require(clan, actorId, RankPermission.EDIT_RANK_PERMISSIONS);
        int idx = requireTouchable(clan, actorId, rankId);
        // Granting needs the actor to hold that permission; revoking has no such limit.
        if (granted && !clan.hasPermission(actorId, permission)) {
            // A member may only hand out permissions they themselves hold.
            throw error("nutecclans.error.cannot_grant");
        }
        // The change is made on the rank itself, so it applies to every member who holds that
        // rank.
        data.setRankPermission(clan.ranks().get(idx), permission, granted);
        audit(server, clan, actorId, granted ? "rank_perm_on" : "rank_perm_off",
                rankArg(clan.ranks().get(idx)), "@" + permission.translationKey());
        rankStructureChanged(server, clan);
    }

    private static void rankStructureChanged(MinecraftServer server, Clan clan) {
        // All members are refreshed, because renames, reordering and permission changes can affect
        // every label and screen.
        RankLabelSync.broadcast(server, clan.members().keySet());
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    /** First current member matching {@code name} (case-insensitive). */
    public static Optional<UUID> memberByName(MinecraftServer server, Clan clan, String name) {
        for (UUID id : clan.members().keySet()) {
            // Compares against each member's resolved player name, so the first match in the
            // member map's iteration order wins.
            if (name(server, id).equalsIgnoreCase(name.strip())) return Optional.of(id);
        }
        return Optional.empty();
    }

    // ---- validation ----

    public static String normalizeName(String raw) {
        // Strips both ends and collapses runs of two or more spaces: "a   b" becomes "a b"; tabs
        // inside the name are not collapsed.
        return raw.strip().replaceAll(" {2,}", " ");
    }

    /** Throws if {@code name} violates length or character rules. */
    public static void validateName(String name) throws ClanActionException {
        int min = ClanConfig.NAME_MIN_LENGTH.get();
        // If the maximum is configured below the minimum, the minimum is used for both, so min 3
        // and max 2 allow exactly 3.
        int max = Math.max(min, ClanConfig.NAME_MAX_LENGTH.get());
        if (name.length() < min || name.length() > max) {
            throw error("nutecclans.error.name_length", min, max);
        }
        // An empty name passes this test, so only the minimum length keeps names non-empty.
        boolean ok = name.chars().allMatch(c ->
                isAsciiLetterOrDigit(c) || c == ' ' || c == '-' || c == '_');
        if (!ok) {
            throw error("nutecclans.error.name_chars");
        }
    }

    /** ASCII-only letters and digits. */
    private static boolean isAsciiLetterOrDigit(int c) {
        // Plain ASCII ranges, so accented and other non-Latin letters are refused.
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
    }

    // ---- helpers ----

    private static ClanActionException error(String key, Object... args) {
        // Returns rather than throws, so callers can use it both in throw statements and in
        // orElseThrow suppliers.
        return new ClanActionException(Component.translatable(key, args));
    }

    private static Clan ownClan(ClanSavedData data, UUID playerId) throws ClanActionException {
        // Players in several groups always act for their primary group.
        return data.primaryClanOf(playerId)
                .orElseThrow(() -> error("nutecclans.error.not_in_group", Terms.singular()));
    }

    private static void require(Clan clan, UUID actor, RankPermission permission) throws ClanActionException {
        // Rank permissions are looked up through the group; a missing permission gives a generic
        // no_permission message.
        if (!clan.hasPermission(actor, permission)) {
            throw error("nutecclans.error.no_permission");
        }
    }

    private static void checkCapacity(Clan clan) throws ClanActionException {
        int max = ClanConfig.MAX_MEMBERS.get();
        // A maximum of 0 or less turns the limit off; with a maximum of 10, a tenth member fills
        // the group, so an eleventh is refused.
        if (max > 0 && clan.members().size() >= max) {
            throw error("nutecclans.error.group_full", Terms.singular(), max);
        }
    }

    private static String name(MinecraftServer server, UUID playerId) {
        // Names are resolved through ClanGuiServer, so offline members can still be named.
        return ClanGuiServer.playerName(server, playerId);
    }

    private static void message(MinecraftServer server, UUID playerId, Component text) {
        // Offline players are skipped without notice; nothing is queued for later.
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player != null) player.sendSystemMessage(text);
    }

    private static void notifyMembers(MinecraftServer server, Clan clan, Component text, UUID except) {
        for (UUID uuid : clan.members().keySet()) {
            // A null exception skips no one, because uuid.equals(null) is false.
            if (!uuid.equals(except)) message(server, uuid, text);
        }
    }

    /** Syncs rank labels of the affected players and refreshes their and the members' GUIs. */
    private static void changed(MinecraftServer server, Clan clan, Set<UUID> affected) {
        // With no earlier member set, only current members and the affected players are refreshed.
        changed(server, clan, affected, Set.of());
    }

    /** Like the above, also refreshing members gone after a kick or leave. */
    private static void changed(MinecraftServer server, Clan clan, Set<UUID> affected,
                                Set<UUID> previousMembers) {
        // Labels are sent only for the affected players, while GUIs are refreshed for the union
        // below.
        RankLabelSync.broadcast(server, affected);
        // The union covers current members, the affected players, and former members who would
        // otherwise keep a stale screen.
        Set<UUID> refresh = new HashSet<>(clan.members().keySet());
        refresh.addAll(affected);
        refresh.addAll(previousMembers);
        ClanGuiServer.refresh(server, refresh);
    }
}
