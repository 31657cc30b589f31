/*
 * Runs clan GUI requests on the server for the player who sent them and answers with a full
 * ClanGuiData snapshot or a LogsData packet. Every handler first checks that the sender is a
 * ServerPlayer. It then passes the request to ClanService or ClaimService and sends any
 * ClanActionException reason back as an error status. send builds the snapshot from the player's
 * primary clan, a sorted clan directory, pending invites and the group page the player is viewing.
 * That last part reads the shared static VIEWING map, which handleViewGroup fills and forgetViewer
 * empties. refresh, refreshNoGroup and refreshViewersOf rebuild snapshots for many players; an
 * optional leaving UUID makes a departing member count as offline.
 */
package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.containers.ContainerLogData;
import com.galnetec.nutecclans.data.AuditLogData;
import com.galnetec.nutecclans.data.BoardData;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanActionException;
import com.galnetec.nutecclans.data.ClanMember;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.InviteManager;
import com.galnetec.nutecclans.data.JoinPolicy;
import com.galnetec.nutecclans.data.JoinRequest;
import com.galnetec.nutecclans.data.MemberAction;
import com.galnetec.nutecclans.data.Rank;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.term.Terms;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server side of the GUI protocol: executes each {@link ClanGuiRequests} packet as the sending
 * player and pushes a fresh {@link ClanGuiData} snapshot back.
 */
public final class ClanGuiServer {

    /**
     * Holds only static members, so it is never instantiated.
     */
    private ClanGuiServer() {
    }

    /**
     * Passes open=true so the client opens the screen; no status line is attached.
     */
    public static void handleOpen(ClanGuiRequests.Open request, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            send(player, true, null, false);
        }
    }

    /**
     * On success the status names the new clan; on failure the reason from ClanService becomes an
     * error status.
     */
    public static void handleCreate(ClanGuiRequests.Create request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        try {
            Clan clan = ClanService.create(server, player.getUUID(), request.name());
            send(player, false, Component.translatable("nutecclans.create.success", Terms.singular(), clan.name()), false);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /**
     * Works only on the sender's primary clan; with none, it replies with a not-in-group error and
     * never calls ClanService.
     */
    public static void handleDisband(ClanGuiRequests.Disband request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (clan.isEmpty()) {
            send(player, false, Component.translatable("nutecclans.error.not_in_group", Terms.singular()), true);
            return;
        }
        // The name is read before ClanService.disband runs, so the success message names the clan
        // as it was when disbanded.
        String name = clan.get().name();
        try {
            ClanService.disband(server, player.getUUID(), clan.get());
            send(player, false, Component.translatable("nutecclans.disband.success", Terms.singularCap(), name), false);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /**
     * The typed name is stripped, so " Alex " looks up "Alex"; only players online right now can
     * be invited.
     */
    public static void handleInvite(ClanGuiRequests.Invite request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        String name = request.playerName().strip();
        ServerPlayer target = server.getPlayerList().getPlayerByName(name);
        // An offline or unknown name gets an error that echoes the stripped name back.
        if (target == null) {
            send(player, false, Component.translatable("nutecclans.error.player_offline", name), true);
            return;
        }
        try {
            ClanService.invite(server, player.getUUID(), target);
            send(player, false, Component.translatable("nutecclans.invite.sent", target.getName().getString()), false);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /**
     * One packet covers both answers: accept joins the clan and reports its name, decline only
     * confirms.
     */
    public static void handleRespondInvite(ClanGuiRequests.RespondInvite request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MinecraftServer server = player.level().getServer();
        try {
            if (request.accept()) {
                Clan clan = ClanService.accept(server, player.getUUID(), request.clanId());
                send(player, false, Component.translatable("nutecclans.join.self", Terms.singular(), clan.name()), false);
            } else {
                ClanService.decline(server, player.getUUID(), request.clanId());
                send(player, false, Component.translatable("nutecclans.invite.declined_self"), false);
            }
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /**
     * ClanService.leave returns the clan that was left, so the message can still name it.
     */
    public static void handleLeave(ClanGuiRequests.Leave request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        try {
            var clan = ClanService.leave(player.level().getServer(), player.getUUID());
            send(player, false, Component.translatable("nutecclans.leave.self", Terms.singular(), clan.name()), false);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /**
     * On success nothing is sent from here; only a failure produces a reply.
     */
    public static void handleMember(ClanGuiRequests.Member request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        MemberAction action = MemberAction.byOrdinal(request.action());
        // An action that MemberAction.byOrdinal cannot resolve is dropped with no reply.
        if (action == null) return;
        try {
            ClanService.memberAction(player.level().getServer(), player.getUUID(), request.target(), action);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    public static void handleSetRank(ClanGuiRequests.SetRank request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        try {
            ClanService.setRank(player.level().getServer(), player.getUUID(), request.target(), request.rankId());
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /**
     * The op index is bounds-checked against RankOp.values(), so -1 or any index equal to the
     * number of ops is dropped silently.
     */
    public static void handleRankEdit(ClanGuiRequests.RankEdit request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        ClanService.RankOp[] ops = ClanService.RankOp.values();
        if (request.op() < 0 || request.op() >= ops.length) return;
        var server = player.level().getServer();
        var actor = player.getUUID();
        try {
            switch (ops[request.op()]) {
                case CREATE -> ClanService.createRank(server, actor, request.name());
                case RENAME -> ClanService.renameRank(server, actor, request.rankId(), request.name());
                case DELETE -> ClanService.deleteRank(server, actor, request.rankId());
                case MOVE_UP -> ClanService.moveRank(server, actor, request.rankId(), true);
                case MOVE_DOWN -> ClanService.moveRank(server, actor, request.rankId(), false);
                case SET_PERMISSION -> {
                    var perm = RankPermission.byOrdinal(request.permission());
                    // An unresolvable permission ordinal makes SET_PERMISSION do nothing, with no
                    // error reply.
                    if (perm != null) {
                        ClanService.setRankPermission(server, actor, request.rankId(), perm, request.value());
                    }
                }
            }
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /** Per-player open-group-page view: the clan whose page each client is currently on. */
    private static final java.util.Map<UUID, UUID> VIEWING = new java.util.HashMap<>();

    /** Drops a player's page view. */
    public static void forgetViewer(UUID player) {
        // Without this, the entry stays in VIEWING and refreshViewersOf keeps listing the player,
        // though refresh then skips them while offline.
        VIEWING.remove(player);
    }

    /** Rebuilds the open group page of every player currently viewing one of the given clans. */
    public static void refreshViewersOf(MinecraftServer server, java.util.Set<UUID> clanIds) {
        // Collects every player whose viewed clan id is in clanIds; for {A}, all viewers of A's
        // page get a rebuilt snapshot, and offline ones are skipped by refresh.
        List<UUID> viewers = new java.util.ArrayList<>();
        VIEWING.forEach((player, clan) -> {
            if (clanIds.contains(clan)) viewers.add(player);
        });
        refresh(server, viewers);
    }

    public static void handleViewGroup(ClanGuiRequests.ViewGroup request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // An unknown clan clears the page view.
        if (ClanSavedData.get(player.level().getServer()).byId(request.clanId()).isPresent()) {
            VIEWING.put(player.getUUID(), request.clanId());
        } else {
            VIEWING.remove(player.getUUID());
        }
        // Replies with a plain snapshot; send resolves the page from the VIEWING entry just set.
        send(player, false, null, false);
    }

    public static void handleEditText(ClanGuiRequests.EditText request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        ClanService.InfoField[] fields = ClanService.InfoField.values();
        // Out-of-range field indexes are dropped with no reply, like the op checks in the other
        // handlers.
        if (request.field() < 0 || request.field() >= fields.length) return;
        try {
            ClanService.editText(player.level().getServer(), player.getUUID(), fields[request.field()], request.text());
            send(player, false, Component.translatable("nutecclans.gui.info.saved"), false);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    public static void handleSetColor(ClanGuiRequests.SetColor request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        try {
            // As with the other setters, success sends nothing from here.
            ClanService.setColor(player.level().getServer(), player.getUUID(), request.rgb());
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    public static void handleSetBackground(ClanGuiRequests.SetBackground request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        try {
            ClanService.setBackground(player.level().getServer(), player.getUUID(), request.rgb(), request.alpha());
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    public static void handleRelation(ClanGuiRequests.RelationRequest request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        ClanService.RelationOp[] ops = ClanService.RelationOp.values();
        // The relation op is validated the same way as rank ops: the index must lie within
        // RelationOp.values().
        if (request.op() < 0 || request.op() >= ops.length) return;
        try {
            ClanService.relationAction(player.level().getServer(), player.getUUID(), request.other(), ops[request.op()]);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    public static void handleJoinGroup(ClanGuiRequests.JoinGroup request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        var server = player.level().getServer();
        try {
            // Withdrawing returns early and never reaches requestJoin.
            if (request.withdraw()) {
                ClanService.withdrawRequest(server, player.getUUID(), request.clanId());
                send(player, false, Component.translatable("nutecclans.request.withdrawn"), false);
                return;
            }
            // true means the player joined at once, which picks the join message; false means a
            // request was left, which picks request.sent.
            boolean joined = ClanService.requestJoin(server, player.getUUID(), request.clanId(), request.message());
            // "?" covers a clan id that no longer resolves after the call.
            String name = ClanSavedData.get(server).byId(request.clanId()).map(Clan::name).orElse("?");
            send(player, false, joined
                    ? Component.translatable("nutecclans.join.self", Terms.singular(), name)
                    : Component.translatable("nutecclans.request.sent", Terms.singular(), name), false);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    public static void handleRespondJoin(ClanGuiRequests.RespondJoin request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        try {
            ClanService.respondRequest(player.level().getServer(), player.getUUID(), request.player(), request.approve());
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    public static void handleSetJoinPolicy(ClanGuiRequests.SetJoinPolicy request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // A policy ordinal JoinPolicy.byOrdinal cannot resolve is ignored with no reply.
        JoinPolicy policy = JoinPolicy.byOrdinal(request.policy());
        if (policy == null) return;
        try {
            ClanService.setJoinPolicy(player.level().getServer(), player.getUUID(), policy);
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /**
     * Builds a log list for the sender's primary clan and sends it as its own LogsData packet. No
     * clan, a missing permission for the chosen view or an unknown view all end with no reply.
     */
    public static void handleLogs(ClanGuiRequests.LogsRequest request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        var server = player.level().getServer();
        Optional<Clan> clanOpt = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (clanOpt.isEmpty()) return;
        Clan c = clanOpt.get();
        UUID id = player.getUUID();
        var lines = new java.util.ArrayList<LogsData.Line>();
        if (request.view() == LogsData.VIEW_HISTORY) {
            if (!c.hasPermission(id, RankPermission.VIEW_AUDIT_LOG)) return;
            List<AuditLogData.Entry> all = AuditLogData.get(server).entries(c.id());
            // Walks from the end so the last LOGS_SENT entries are taken, last first; with 800
            // entries it reads indices 799 down to 300.
            for (int i = all.size() - 1; i >= 0 && lines.size() < LOGS_SENT; i--) {
                AuditLogData.Entry e = all.get(i);
                // Entries with no actor show an empty name; entries with an actor but no stored
                // name fall back to playerName.
                String who = e.actor().isEmpty() ? ""
                        : e.actorName().isEmpty() ? playerName(server, e.actor().get()) : e.actorName();
                lines.add(new LogsData.Line(e.time(), who, e.type(), e.args(), "", ""));
            }
        } else if (request.view() == LogsData.VIEW_CONTAINERS) {
            if (!c.hasPermission(id, RankPermission.VIEW_CONTAINER_LOGS)) return;
            List<ContainerLogData.Located> all = ContainerLogData.get(server).entriesForClan(c.id());
            for (int i = all.size() - 1; i >= 0 && lines.size() < LOGS_SENT; i--) {
                ContainerLogData.Located l = all.get(i);
                ContainerLogData.Entry e = l.entry();
                // An empty stored name falls back to a lookup by UUID; the count travels as the
                // single argument string, and the location comes from where.
                String who = e.name().isEmpty() ? playerName(server, e.player()) : e.name();
                lines.add(new LogsData.Line(e.time(), who, e.action().id(), List.of(Integer.toString(e.count())),
                        e.item(), where(l.key())));
            }
        } else {
            return;
        }
        // Log lines are not part of ClanGuiData; this separate packet carries the view id so the
        // client knows which list it holds.
        PacketDistributor.sendToPlayer(player,
                new LogsData(request.view(), lines));
    }

    /** "x, y, z" (plus the dimension for anything but overworld) from a container key. */
    private static String where(String key) {
        // The key is the dimension and a packed block position split at the last '|'; a key with
        // no bar is returned unchanged.
        int bar = key.lastIndexOf('|');
        if (bar < 0) return key;
        String dim = key.substring(0, bar);
        // BlockPos.of unpacks the long into x, y and z.
        net.minecraft.core.BlockPos pos = net.minecraft.core.BlockPos.of(Long.parseLong(key.substring(bar + 1)));
        String text = pos.getX() + ", " + pos.getY() + ", " + pos.getZ();
        // For "minecraft:the_nether" the suffix is " (the_nether)"; with no colon, indexOf gives
        // -1 and the whole dimension string is kept.
        return dim.equals("minecraft:overworld") ? text : text + " (" + dim.substring(dim.indexOf(':') + 1) + ")";
    }

    /**
     * Adding works by name and reports the name ClaimService returns; removing works by UUID.
     */
    public static void handleBlock(ClanGuiRequests.BlockPlayer request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        try {
            if (request.add()) {
                String name = ClaimService.blockPlayer(player, request.name());
                send(player, false, Component.translatable("nutecclans.block.added", name), false);
            } else {
                ClaimService.unblockPlayer(player, request.id());
                send(player, false, Component.translatable("nutecclans.block.removed"), false);
            }
        } catch (ClanActionException e) {
            send(player, false, e.reason(), true);
        }
    }

    /** Sends one player a fresh snapshot. */
    public static void send(ServerPlayer player, boolean open, Component status, boolean statusError) {
        send(player, open, status, statusError, null);
    }

    /** As {@link #send}, but treats a just-departed player as offline. */
    private static void send(ServerPlayer player, boolean open, Component status, boolean statusError, UUID leaving) {
        MinecraftServer server = player.level().getServer();
        ClanSavedData data = ClanSavedData.get(server);
        // Expired join requests are pruned with the configured day limit before anything is read,
        // so the snapshot does not list them.
        data.pruneJoinRequests(com.galnetec.nutecclans.config.ClanConfig.JOIN_REQUEST_EXPIRE_DAYS.get());
        Optional<Clan> own = data.primaryClanOf(player.getUUID());
        Optional<ClanGuiData.ClanView> view = own.map(c -> view(server, c, player.getUUID(), leaving));
        List<ClanGuiData.GroupSummary> groups = directory(server, data, own.orElse(null), player.getUUID(), leaving);
        // Invites are only gathered when the player has no own clan; a member's snapshot carries
        // an empty invite list.
        List<ClanGuiData.InviteView> invites = view.isPresent() ? List.of() : invites(server, data, player.getUUID());
        // The page is built only if the player has a VIEWING entry whose clan still exists;
        // otherwise flatMap yields empty and no page is sent.
        Optional<ClanGuiData.GroupPage> page = Optional.ofNullable(VIEWING.get(player.getUUID()))
                .flatMap(data::byId)
                .map(c -> page(server, c, own.orElse(null), leaving));
        // A null status becomes Optional.empty, so snapshots sent only to refresh carry no
        // message.
        PacketDistributor.sendToPlayer(player, new ClanGuiData(open, view, groups, invites, page,
                Optional.ofNullable(status), statusError));
    }

    private static List<ClanGuiData.InviteView> invites(MinecraftServer server, ClanSavedData data, UUID player) {
        List<ClanGuiData.InviteView> out = new java.util.ArrayList<>();
        // Invites whose clan can no longer be found are skipped rather than sent with missing
        // data.
        for (InviteManager.Invite invite : InviteManager.validFor(player)) {
            data.byId(invite.clanId()).ifPresent(c -> out.add(new ClanGuiData.InviteView(
                    c.id(), c.name(), c.color(), playerName(server, invite.inviter()), invite.expiresAt())));
        }
        return out;
    }

    /** Rebuilds the snapshot of every online player without a group. */
    public static void refreshNoGroup(MinecraftServer server) {
        ClanSavedData data = ClanSavedData.get(server);
        List<UUID> ids = new java.util.ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Uses clansOf, all memberships, not just the primary clan, so only players in no clan
            // at all are refreshed.
            if (data.clansOf(p.getUUID()).isEmpty()) ids.add(p.getUUID());
        }
        refresh(server, ids);
    }

    /** Rebuilds the snapshot of every listed player (personalized, so each gets their own). */
    public static void refresh(MinecraftServer server, Collection<UUID> players) {
        refresh(server, players, null);
    }

    /**
     * Players not online are skipped; leaving is passed through so every view built shows that
     * player as offline.
     */
    public static void refresh(MinecraftServer server, Collection<UUID> players, UUID leaving) {
        for (UUID id : players) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p != null) send(p, false, null, false, leaving);
        }
    }

    /**
     * Caps both the browse directory and the join request list sent to approvers.
     */
    private static final int MAX_BROWSE_GROUPS = 200;
    public static final int LOGS_SENT = 500;

    /**
     * Builds the member's own clan screen. Members are ordered by rank index, then by lowercase
     * name, so "alice" sorts before "Bob" within a rank. Each member row carries the actions and
     * ranks the viewer may apply to that member.
     */
    private static ClanGuiData.ClanView view(MinecraftServer server, Clan clan, UUID viewer, UUID leaving) {
        List<ClanMember> sorted = new java.util.ArrayList<>(clan.members().values());
        sorted.sort(Comparator.<ClanMember>comparingInt(m -> clan.rankIndexOf(m.player()))
                .thenComparing(m -> playerName(server, m.player()).toLowerCase(java.util.Locale.ROOT)));
        boolean showLocation = com.galnetec.nutecclans.config.ClanConfig.SHOW_MEMBER_LOCATION.get();
        List<ClanGuiData.MemberView> members = new java.util.ArrayList<>(sorted.size());
        for (ClanMember m : sorted) {
            Component rank = clan.rank(m.rankId()).map(r -> r.displayName()).orElse(Component.literal("?"));
            // The leaving player is treated as offline even if still connected, so level and
            // dimension fall back.
            ServerPlayer online = m.player().equals(leaving) ? null : server.getPlayerList().getPlayer(m.player());
            int level = online != null ? online.experienceLevel : ClanGuiData.NONE;
            // The dimension is only filled in for online members and only when
            // SHOW_MEMBER_LOCATION is on; otherwise it is empty.
            String dimension = online != null && showLocation
                    ? online.level().dimension().location().toString()
                    : "";
            members.add(new ClanGuiData.MemberView(m.player(), playerName(server, m.player()), rank,
                    online != null, level, dimension, m.lastSeen(), clan.rankIndexOf(m.player()),
                    ClanService.allowedActions(clan, viewer, m.player()),
                    ClanService.assignableRanks(clan, viewer, m.player())));
        }
        // "?" covers a viewer whose rank cannot be resolved.
        Component viewerRank = clan.rankOf(viewer).map(r -> r.displayName()).orElse(Component.literal("?"));
        List<ClanGuiData.RankView> ranks = new java.util.ArrayList<>();
        for (Rank r : clan.ranks()) {
            // Counts holders of each rank by scanning all members once per rank.
            int count = (int) clan.members().values().stream().filter(m -> m.rankId().equals(r.id())).count();
            ranks.add(new ClanGuiData.RankView(r.id(), r.displayName(), r.permissionMask(), count));
        }
        // ORs the bit of each permission the viewer holds; if those bits were 1 and 4 the mask
        // would be 5.
        long viewerPerms = 0L;
        for (RankPermission p : RankPermission.values()) {
            if (clan.hasPermission(viewer, p)) viewerPerms |= p.bit();
        }
        // land is looked up once for each of the three land fields; blocked players with no stored
        // name fall back to playerName.
        return new ClanGuiData.ClanView(clan.id(), clan.name(), clan.color(), playerName(server, clan.owner()),
                clan.owner().equals(viewer), clan.hasPermission(viewer, RankPermission.INVITE),
                viewerRank, clan.createdAt(), clan.description(), clan.motd(), clan.statement(),
                clan.background(), clan.backgroundAlpha(),
                ranks, members, viewerPerms, clan.rankIndexOf(viewer),
                com.galnetec.nutecclans.config.ClanConfig.MAX_RANKS.get(), clan.joinPolicy().ordinal(),
                requests(clan, viewer), land(server, clan).defaults(),
                land(server, clan).allyPermissions(), land(server, clan).alliesEnter(),
                ClaimSavedData.get(server).blockedBy(clan.id()).stream()
                        .map(b -> new ClanGuiData.BlockedView(b.player(),
                                b.name().isEmpty() ? playerName(server, b.player()) : b.name()))
                        .toList(),
                BoardData.get(server).unread(clan.id(), viewer));
    }

    /** The clan's land settings. */
    private static ClaimSavedData.LandSettings land(MinecraftServer server, Clan clan) {
        return ClaimSavedData.get(server).land(clan.id());
    }

    private static List<ClanGuiData.RequestView> requests(Clan clan, UUID viewer) {
        // Viewers without APPROVE_REQUESTS get an empty list, so pending requests are only shown
        // to approvers.
        if (!clan.hasPermission(viewer, RankPermission.APPROVE_REQUESTS)) return List.of();
        List<ClanGuiData.RequestView> out = new java.util.ArrayList<>();
        // Sorted by request time, earliest first, and limited to MAX_BROWSE_GROUPS entries.
        clan.joinRequests().values().stream()
                .sorted(Comparator.comparingLong(JoinRequest::at))
                .limit(MAX_BROWSE_GROUPS)
                .forEach(r -> out.add(new ClanGuiData.RequestView(r.player(), r.name(), r.message(), r.at())));
        return out;
    }

    /**
     * Counts members online right now, leaving out the departing player.
     */
    private static int onlineCount(MinecraftServer server, Clan clan, UUID leaving) {
        int n = 0;
        for (UUID id : clan.members().keySet()) {
            if (!id.equals(leaving) && server.getPlayerList().getPlayer(id) != null) n++;
        }
        return n;
    }

    /** What the first group proposes to the second, by ordinal, or -1. */
    private static int proposal(Clan from, Clan to) {
        // NONE covers a viewer with no clan; otherwise proposals are looked up on the receiving
        // clan, keyed by the proposer's id.
        if (from == null || to == null) return ClanGuiData.NONE;
        return to.proposalFrom(from.id()).map(p -> p.kind().ordinal()).orElse(ClanGuiData.NONE);
    }

    /** The browse directory: every clan, with the viewer's relation and proposals resolved. */
    private static List<ClanGuiData.GroupSummary> directory(MinecraftServer server, ClanSavedData data,
                                                            Clan own, UUID viewer, UUID leaving) {
        // Clans are sorted by lowercase name and the first MAX_BROWSE_GROUPS are kept, so later
        // names drop out of the directory once there are more than 200.
        List<Clan> all = new java.util.ArrayList<>(data.all());
        all.sort(Comparator.comparing(c -> c.name().toLowerCase(java.util.Locale.ROOT)));
        List<ClanGuiData.GroupSummary> out = new java.util.ArrayList<>();
        for (Clan c : all) {
            if (out.size() >= MAX_BROWSE_GROUPS) break;
            // Without an own clan the relation is sent as ordinal 0.
            int relation = own == null ? 0 : own.relationWith(c.id()).ordinal();
            // proposal(c, own) is what the listed clan proposes to the viewer's clan and
            // proposal(own, c) the reverse; the last flag marks a pending join request from the
            // viewer.
            out.add(new ClanGuiData.GroupSummary(c.id(), c.name(), c.color(), c.members().size(),
                    onlineCount(server, c, leaving), relation, proposal(c, own), proposal(own, c),
                    c.joinPolicy().ordinal(), c.joinRequests().containsKey(viewer)));
        }
        return out;
    }

    /**
     * A lighter public view of any clan: members carry only name, rank and online state, sorted
     * the same way as in view.
     */
    private static ClanGuiData.GroupPage page(MinecraftServer server, Clan clan, Clan own, UUID leaving) {
        List<ClanMember> sorted = new java.util.ArrayList<>(clan.members().values());
        sorted.sort(Comparator.<ClanMember>comparingInt(m -> clan.rankIndexOf(m.player()))
                .thenComparing(m -> playerName(server, m.player()).toLowerCase(java.util.Locale.ROOT)));
        List<ClanGuiData.PageMember> members = new java.util.ArrayList<>();
        for (ClanMember m : sorted) {
            Component rank = clan.rank(m.rankId()).map(r -> r.displayName()).orElse(Component.literal("?"));
            boolean online = !m.player().equals(leaving) && server.getPlayerList().getPlayer(m.player()) != null;
            members.add(new ClanGuiData.PageMember(playerName(server, m.player()), rank, online));
        }
        // Relation is ordinal 0 when the viewer has no clan, as in directory.
        int relation = own == null ? 0 : own.relationWith(clan.id()).ordinal();
        return new ClanGuiData.GroupPage(clan.id(), clan.name(), clan.color(), clan.statement(),
                playerName(server, clan.owner()), clan.createdAt(), members, relation,
                proposal(clan, own), proposal(own, clan));
    }

    /** Resolves a player's name by offline profile fallback (last known name). */
    public static String playerName(MinecraftServer server, UUID id) {
        // An online player's current name is used first.
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) return online.getName().getString();
        // Offline: falls back to the profile cache, then to the UUID itself.
        return Optional.ofNullable(server.getProfileCache())
                .flatMap(cache -> cache.get(id))
                .map(com.mojang.authlib.GameProfile::getName)
                .orElse(id.toString());
    }
}
