package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.data.ClanSavedData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * Tracks player login/logout: records when a player was last seen and refreshes
 * the Clans screen for their online clan-mates.
 */
public final class ClanPresence {

    private ClanPresence() {}

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            update(player, /* offline = */ false);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            update(player, /* offline = */ true);
            // Drop this player's open-GUI state.
            ClanGuiServer.forgetViewer(player.getUUID());
            ClaimMapServer.forgetViewer(player.getUUID());
        }
    }

    private static void update(ServerPlayer player, boolean offline) {
        MinecraftServer server = player.level().getServer();
        ClanSavedData data = ClanSavedData.get(server);
        // Runs on both login and logout, so the stored time is whichever of the two happened last.
        data.markSeen(player.getUUID(), System.currentTimeMillis());

        // Gather everyone who shares a clan with this player, to push refreshes to.
        Set<UUID> mates = new HashSet<>();
        // A player in several clans adds every clan's members, and the set collapses anyone shared
        // between them.
        for (UUID clanId : data.clansOf(player.getUUID())) {
            data.byId(clanId).ifPresent(c -> mates.addAll(c.members().keySet()));
        }
        // The player is dropped so only clan-mates are refreshed, never the player who just joined
        // or left.
        mates.remove(player.getUUID());
        ClanGuiServer.refresh(server, mates, offline ? player.getUUID() : null);
    }
}
