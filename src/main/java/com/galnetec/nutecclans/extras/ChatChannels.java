/*
 * Routes a player's chat into a clan or ally channel, or adds a clan tag to public chat. toggle
 * sets a per-player mode, and onChat reads that mode on every chat event. A non-public mode
 * cancels the normal message and passes the raw text to send, which picks the recipients and hands
 * them to deliver. If send returns an error, onChat puts the player back in public mode. Logout
 * clears the player's stored mode.
 */
package com.galnetec.nutecclans.extras;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.Rank;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.RelationType;
import com.galnetec.nutecclans.term.Terms;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Clan/ally chat modes. While a mode is toggled on, the player's chat is cancelled from
 * public chat and sent only to online clan members (and, for ally chat, allied members).
 */
public final class ChatChannels {
    private ChatChannels() {}

    public enum Channel { PUBLIC, CLAN, ALLY }

    /**
     * Holds only non-public modes, and a missing entry means PUBLIC; toggle removes the entry
     * instead of storing PUBLIC, so onChat's getOrDefault reads it correctly.
     */
    private static final Map<UUID, Channel> MODES = new HashMap<>();

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        MODES.remove(event.getEntity().getUUID());
    }

    /** Toggle a channel: pressing while already in it returns to public. Returns new mode. */
    public static Channel toggle(ServerPlayer player, Channel channel) {
        // PUBLIC is never stored, so toggle(PUBLIC) always yields PUBLIC. In CLAN mode,
        // toggle(CLAN) gives PUBLIC, while toggle(ALLY) switches straight to ALLY.
        Channel now = MODES.get(player.getUUID()) == channel ? Channel.PUBLIC : channel;
        if (now == Channel.PUBLIC) {
            MODES.remove(player.getUUID());
        } else {
            MODES.put(player.getUUID(), now);
        }
        return now;
    }

    /**
     * Builds the bracketed clan-name prefix; masking the colour with 0xFFFFFF keeps only its RGB
     * bits. The hover text names the clan and the rank, showing "?" when rank is null.
     */
    private static MutableComponent tag(Clan clan, Rank rank) {
        Component hover = Component.translatable("nutecclans.chat.tag_hover",
                Terms.singularCap(), clan.name(),
                rank == null ? Component.literal("?") : rank.displayName());
        return Component.literal("[" + clan.name() + "] ").withStyle(s -> s
                .withColor(clan.color() & 0xFFFFFF)
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
    }

    /** @return an error to show the player (mode reset), or {@code null} when delivered. */
    public static Component send(ServerPlayer player, Channel channel, String message) {
        MinecraftServer server = player.level().getServer();
        // Both channels resolve only the sender's primary clan; without one, nothing is delivered.
        Optional<Clan> own = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (own.isEmpty()) {
            return Component.translatable("nutecclans.error.not_in_group", Terms.singular());
        }
        Clan clan = own.get();
        UUID id = player.getUUID();
        // Rank may be null here; it is used only for the ally tag's hover text.
        Rank rank = clan.rankOf(id).orElse(null);

        if (channel == Channel.CLAN) {
            if (!clan.hasPermission(id, RankPermission.GROUP_CHAT)) {
                return Component.translatable("nutecclans.error.no_permission");
            }
            Component line = Component.translatable("nutecclans.chat.clan",
                    Terms.singularCap(), player.getName().getString(), message)
                    .withStyle(ChatFormatting.AQUA);
            // Recipients are all member UUIDs of the clan, including the sender, who therefore
            // sees their own line.
            deliver(server, clan.members().keySet(), line);
            return null;
        }

        // Ally channel: own members plus members of allied clans.
        if (!clan.hasPermission(id, RankPermission.ALLY_CHAT)) {
            return Component.translatable("nutecclans.error.no_permission");
        }
        // Using a set means a UUID listed in more than one clan receives the line once.
        Set<UUID> to = new HashSet<>(clan.members().keySet());
        for (Clan other : ClanSavedData.get(server).all()) {
            // Alliance is read from the sender clan's side through its relationWith value for each
            // other clan.
            if (clan.relationWith(other.id()) == RelationType.ALLY) {
                to.addAll(other.members().keySet());
            }
        }
        Component line = Component.translatable("nutecclans.chat.ally",
                tag(clan, rank), player.getName().getString(), message).withStyle(ChatFormatting.GREEN);
        deliver(server, to, line);
        return null;
    }

    /** Deliver to online recipients and echo to the server console. */
    private static void deliver(MinecraftServer server, Set<UUID> to, Component line) {
        // Offline members have no ServerPlayer, so they are skipped.
        for (UUID u : to) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) {
                p.sendSystemMessage(line);
            }
        }
        // The console gets one copy of the line even when no recipient is online.
        server.sendSystemMessage(line);
    }

    /**
     * LOW priority with receiveCanceled means channel messages are still caught after another
     * handler has cancelled the event. The tag path below respects that cancellation.
     */
    @SubscribeEvent(priority = EventPriority.LOW, receiveCanceled = true)
    public static void onChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Channel modes apply regardless of the chat tag setting; the tag only decorates
        // plain public chat.
        Channel mode = MODES.getOrDefault(player.getUUID(), Channel.PUBLIC);

        if (mode != Channel.PUBLIC) {
            // The event is cancelled before sending, so the raw text stays out of public chat even
            // when send fails.
            event.setCanceled(true);
            Component error = send(player, mode, event.getRawText());
            if (error != null) {
                // After a failed send, the player returns to public mode so the next message is
                // not blocked the same way.
                MODES.remove(player.getUUID());
                player.sendSystemMessage(error.copy().withStyle(ChatFormatting.RED));
            }
            return;
        }

        // Public chat: decorate with the clan tag when enabled.
        if (!ClanConfig.CHAT_TAG.get() || event.isCanceled()) {
            return;
        }
        MinecraftServer server = player.level().getServer();
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (clan.isEmpty()) {
            return;
        }
        Rank rank = clan.get().rankOf(player.getUUID()).orElse(null);

        Component line = Component.empty()
                .append(tag(clan.get(), rank))
                .append(Component.translatable("nutecclans.chat.public",
                        player.getDisplayName(), event.getMessage()));
        // The vanilla message is replaced by a system broadcast that carries the tag; false sends
        // it to chat rather than the action bar.
        event.setCanceled(true);
        server.getPlayerList().broadcastSystemMessage(line, false);
    }
}
