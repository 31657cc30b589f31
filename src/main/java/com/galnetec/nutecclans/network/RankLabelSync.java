package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Resolves player → clan-rank chat labels and keeps clients in sync with them.
 *
 * <p>{@link #broadcast} pushes labels for the given players to everyone. On every
 * join, {@link #onLogin} sends the joining player the full current label set
 * (`replaceAll`), then broadcasts that player's own label additively.
 */
public final class RankLabelSync {

    private RankLabelSync() {}

    /** Resolves a player's chat label from the shared clan data. */
    public static Optional<Component> labelFor(MinecraftServer server, UUID player) {
        // Only the primary clan decides the label, even for a player in several clans.
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player);
        if (clan.isEmpty()) {
            return Optional.empty();
        }
        // The rank label carries the clan color.
        int color = clan.get().color();
        // This is empty when the player has no rank in that clan. copy() keeps the color off the
        // rank's stored name, since withStyle changes a mutable component in place.
        return clan.get().rankOf(player)
                .map(rank -> rank.displayName().copy()
                        .withStyle(s -> s.withColor(color)));
    }

    /** Re-broadcasts the labels for the given players to everyone online. */
    public static void broadcast(MinecraftServer server, Collection<UUID> players) {
        if (players.isEmpty()) {
            return;
        }
        // Empty results are kept, so this merge clears the label on clients for a player who lost
        // one.
        Map<UUID, Optional<Component>> labels = new HashMap<>();
        for (UUID id : players) {
            labels.put(id, labelFor(server, id));
        }
        PacketDistributor.sendToAllPlayers(new RankLabelsPayload(/* replaceAll = */ false, labels));
    }

    @SubscribeEvent
    public static void onLogin(final PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer joined)) {
            return;
        }
        final MinecraftServer server = joined.level().getServer();
        final Map<UUID, Optional<Component>> all = new HashMap<>();
        for (final ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Only players with a label go in. Because the seed replaces everything, anyone left
            // out ends up with no label.
            labelFor(server, p.getUUID()).ifPresent(label -> all.put(p.getUUID(), Optional.of(label)));
        }
        // Send the joiner every online player's label, replacing what their client held.
        PacketDistributor.sendToPlayer(joined,
                new RankLabelsPayload(/* replaceAll = */ true, all));
        // Announce the joiner's label to everyone.
        broadcast(server, List.of(joined.getUUID()));
    }
}
