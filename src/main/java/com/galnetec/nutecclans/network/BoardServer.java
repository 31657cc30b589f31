/*
 * Runs the clan message board: it answers board requests from the GUI, accepts new posts, pins,
 * unpins and deletes posts, and tells members about unread posts at login. Each packet handler
 * resolves the sender's primary clan, checks the rank permission for the action, updates BoardData
 * and records an AuditLogData entry. changed then pushes a fresh BoardViewData to the members
 * listed in VIEWERS and refreshes every member's clan GUI through ClanGuiServer. handleRequest
 * adds players to VIEWERS, and they are removed only when they log out.
 */
package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.AuditLogData;
import com.galnetec.nutecclans.data.BoardData;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.term.Terms;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class BoardServer {

    private BoardServer() {}

    /**
     * These are the operation codes carried in BoardAction.op; handleAction ignores any other
     * value.
     */
    public static final int OP_PIN = 0;
    public static final int OP_UNPIN = 1;
    public static final int OP_DELETE = 2;

    /**
     * Holds the UUIDs of players who have opened the board; changed pushes live board updates only
     * to these players.
     */
    private static final Set<UUID> VIEWERS = new HashSet<>();

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Skipped entirely when the login notice is disabled; players without a primary clan get
        // nothing.
        if (!(event.getEntity() instanceof ServerPlayer player) || !ClanConfig.BOARD_LOGIN_NOTICE.get()) return;
        MinecraftServer server = player.level().getServer();
        ClanSavedData.get(server).primaryClanOf(player.getUUID()).ifPresent(clan -> {
            int unread = BoardData.get(server).unread(clan.id(), player.getUUID());
            if (unread > 0) player.sendSystemMessage(
                    Component.translatable("nutecclans.board.unread_login", unread, Terms.singular())
                            .withStyle(ChatFormatting.GOLD));
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        VIEWERS.remove(event.getEntity().getUUID());
    }

    private static Optional<Clan> clanOf(ServerPlayer player) {
        return ClanSavedData.get(player.level().getServer()).primaryClanOf(player.getUUID());
    }

    // Opening the board marks it read and pushes the (possibly unchanged) data back
    public static void handleRequest(ClanGuiRequests.BoardRequest request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        Optional<Clan> clan = clanOf(player);
        if (clan.isEmpty()) return;
        MinecraftServer server = player.level().getServer();
        // Registering before sending means later changes reach this player live.
        VIEWERS.add(player.getUUID());
        // Read before markRead, since afterwards the count would always be zero and the GUI
        // refresh below would never fire.
        boolean hadUnread = BoardData.get(server).unread(clan.get().id(), player.getUUID()) > 0;
        BoardData.get(server).markRead(player.getUUID());
        send(player, clan.get());
        // The unread count just cleared - refresh this player's GUI
        if (hadUnread) ClanGuiServer.refresh(server, List.of(player.getUUID()));
    }

    public static void handlePost(ClanGuiRequests.BoardPost request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        Optional<Clan> clan = clanOf(player);
        if (clan.isEmpty()) return;
        MinecraftServer server = player.level().getServer();
        // Checks run in the order permission, emptiness, length; each failure sends an error and
        // stops before anything is stored.
        if (!clan.get().hasPermission(player.getUUID(), RankPermission.POST_MESSAGES)) {
            ClanGuiServer.send(player, false, Component.translatable("nutecclans.error.no_permission"), true);
            return;
        }
        String text = clean(request.text());
        if (text.isEmpty()) {
            ClanGuiServer.send(player, false, Component.translatable("nutecclans.board.error.empty"), true);
            return;
        }
        // Length is measured after cleaning, so stripped formatting signs and control characters
        // don't count toward BOARD_MAX_LENGTH.
        if (text.length() > ClanConfig.BOARD_MAX_LENGTH.get()) {
            ClanGuiServer.send(player, false,
                    Component.translatable("nutecclans.board.error.too_long", ClanConfig.BOARD_MAX_LENGTH.get()), true);
            return;
        }
        // The post gets a fresh random id and the current time in milliseconds; BOARD_MAX_POSTS is
        // handed to add as the clan's post limit.
        BoardData.get(server).add(clan.get().id(), new BoardData.Post(UUID.randomUUID(), player.getUUID(),
                        player.getName().getString(), System.currentTimeMillis(), text, false),
                ClanConfig.BOARD_MAX_POSTS.get());
        // Your own post can't also be unread news to you
        BoardData.get(server).markRead(player.getUUID());
        String preview = preview(text);

        AuditLogData.add(server, clan.get().id(), player.getUUID(), "board_post", preview);

        if (ClanConfig.BOARD_CHAT_NOTICE.get()) {
            Component notice = Component.translatable("nutecclans.board.notice", player.getName().getString(), preview)
                    .withStyle(ChatFormatting.AQUA);
            for (UUID member : clan.get().members().keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(member);
                // The poster is skipped, and so are offline members, for whom getPlayer returns
                // null.
                if (p != null && p != player) p.sendSystemMessage(notice);
            }
        }

        changed(server, clan.get());
        ClanGuiServer.send(player, false, Component.translatable("nutecclans.board.posted"), false);
    }

    public static void handleAction(ClanGuiRequests.BoardAction request, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        Optional<Clan> clan = clanOf(player);
        if (clan.isEmpty()) return;
        MinecraftServer server = player.level().getServer();
        BoardData data = BoardData.get(server);

        // The post is looked up within the player's own clan
        BoardData.Post post = data.post(clan.get().id(), request.post());
        // A post id that isn't in the player's own clan finds nothing, so the action is dropped
        // without a reply.
        if (post == null) return;
        UUID id = player.getUUID();

        switch (request.op()) {
            // Pin and unpin share the PIN_MESSAGES permission; the op only decides the new pinned
            // value.
            case OP_PIN, OP_UNPIN -> {
                if (!clan.get().hasPermission(id, RankPermission.PIN_MESSAGES)) {
                    ClanGuiServer.send(player, false, Component.translatable("nutecclans.error.no_permission"), true);
                    return;
                }
                boolean pin = request.op() == OP_PIN;
                data.setPinned(clan.get().id(), post.id(), pin);
                AuditLogData.add(server, clan.get().id(), id,
                        pin ? "board_pin" : "board_unpin", preview(post.text()));
            }
            case OP_DELETE -> {
                if (!canDelete(clan.get(), id, post)) {
                    ClanGuiServer.send(player, false, Component.translatable("nutecclans.error.no_permission"), true);
                    return;
                }
                data.remove(clan.get().id(), post.id());
                // A delete's audit entry records the author's name alongside the preview, because
                // the post itself is gone afterwards.
                AuditLogData.add(server, clan.get().id(), id,
                        "board_delete", post.authorName(), preview(post.text()));
            }
            // An unknown op returns before changed, so nobody is refreshed.
            default -> { return; }
        }
        changed(server, clan.get());
    }

    private static boolean canDelete(Clan clan, UUID player, BoardData.Post post) {
        // && binds tighter than ||, so this means DELETE_ANY_MESSAGES, or authorship together with
        // DELETE_OWN_MESSAGES; e.g. a member with only DELETE_OWN_MESSAGES may delete their own
        // post but not another's.
        return clan.hasPermission(player, RankPermission.DELETE_ANY_MESSAGES)
                || post.author().equals(player) && clan.hasPermission(player, RankPermission.DELETE_OWN_MESSAGES);
    }

    // Strips formatting codes and control characters and clamps the line count
    private static String clean(String raw) {
        StringBuilder sb = new StringBuilder();
        // lines starts at 1 because the first line needs no newline; with maxLines 3, "a\nb\nc\nd"
        // becomes "a\nb\nc d".
        int lines = 1;
        int maxLines = ClanConfig.TEXT_MAX_LINES.get();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\n') {
                // Excess newlines flatten to a space instead of vanishing, so paragraphs keep apart
                if (lines < maxLines) { sb.append('\n'); lines++; }
                else sb.append(' ');
            } else if (c != '§' && !Character.isISOControl(c)) {
                sb.append(c);
            }
        }
        // strip trims leading and trailing whitespace, so input made only of spaces, newlines or
        // dropped characters comes back empty and handlePost refuses it.
        return sb.toString().strip();
    }

    // One-line excerpt for the chat ping and the audit log - the full text stays in the board
    private static String preview(String text) {
        String oneLine = text.replace('\n', ' ');
        // Texts over 60 characters become their first 57 plus "...", keeping the result at 60;
        // e.g. 80 characters gives 57 + 3 = 60.
        return oneLine.length() > 60 ? oneLine.substring(0, 57) + "..." : oneLine;
    }

    private static void changed(MinecraftServer server, Clan clan) {
        // The board refreshes live for whoever is looking; everyone else sees it next time
        for (UUID member : clan.members().keySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(member);
            // Offline members, and members who never opened the board, get no push here.
            if (p != null && VIEWERS.contains(member)) send(p, clan);
        }
        // Refresh every member's GUI, not just board viewers
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    private static void send(ServerPlayer player, Clan clan) {
        MinecraftServer server = player.level().getServer();
        UUID id = player.getUUID();
        // Copied so that sorting doesn't reorder the list BoardData returns.
        List<BoardData.Post> posts = new ArrayList<>(BoardData.get(server).posts(clan.id()));
        // Pinned posts come first, because false sorts before true and a pinned post maps to
        // false; within each group the newest time comes first, e.g. times 5 and 9 unpinned and 2
        // pinned give 2, 9, 5.
        posts.sort(Comparator.comparing((BoardData.Post p) -> !p.pinned())
                .thenComparing(Comparator.comparingLong(BoardData.Post::time).reversed()));
        List<BoardViewData.PostView> views = new ArrayList<>();
        for (BoardData.Post p : posts) {
            // An empty stored name falls back to ClanGuiServer.playerName for the author's UUID.
            String name = p.authorName().isEmpty() ? ClanGuiServer.playerName(server, p.author()) : p.authorName();
            // canDelete is worked out for the receiving player, so the client offers delete only
            // where the server would accept it.
            views.add(new BoardViewData.PostView(p.id(), name, p.time(), p.text(), p.pinned(), canDelete(clan, id, p)));
        }
        // The permission flags and BOARD_MAX_LENGTH travel with the posts so the client's controls
        // can match the server's rules.
        PacketDistributor.sendToPlayer(player, new BoardViewData(clan.hasPermission(id, RankPermission.POST_MESSAGES),
                clan.hasPermission(id, RankPermission.PIN_MESSAGES), ClanConfig.BOARD_MAX_LENGTH.get(), views));
    }
}
