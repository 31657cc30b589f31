/*
 * Shows a title or action-bar notice when a player moves into a chunk whose owner differs from the
 * last one seen. onPlayerTick keeps three per-player maps (last chunk, last dimension, last owner)
 * and skips all work while the player stays in the same chunk of the same dimension. Otherwise it
 * looks up the claim and notifies only when the owner changes. Unclaimed land counts as its own
 * owner, so leaving a claim also triggers a notice. Logout clears all three maps, so the first
 * tick after the next login is silent.
 */
package com.galnetec.nutecclans.extras;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.RelationType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * "Entering X's territory" notifications when a player crosses into land with a different owner.
 * Detects the chunk change per player tick; crossing between chunks of the same owner is silent.
 */
public final class Territory {
    private Territory() {}

    /**
     * Owner recorded for unclaimed chunks, so wilderness compares against clan owners like any
     * other owner.
     */
    private static final UUID WILDERNESS = new UUID(0L, 0L);

    /**
     * Holds the chunk position packed into one long by ChunkPos.toLong.
     */
    private static final Map<UUID, Long> LAST_CHUNK = new HashMap<>();
    private static final Map<UUID, UUID> LAST_OWNER = new HashMap<>();
    private static final Map<UUID, ResourceKey<Level>> LAST_LEVEL = new HashMap<>();

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        LAST_CHUNK.remove(event.getEntity().getUUID());
        LAST_OWNER.remove(event.getEntity().getUUID());
        LAST_LEVEL.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        UUID id = player.getUUID();
        long chunk = player.chunkPosition().toLong();
        // The new chunk and dimension are recorded before the early return, so every tick compares
        // against the previous tick's chunk and dimension.
        Long last = LAST_CHUNK.put(id, chunk);
        // put returns the previous dimension, which is null on the first tick and never equals the
        // current one, so the first tick always goes on to the claim lookup.
        boolean sameLevel = player.level().dimension().equals(LAST_LEVEL.put(id, player.level().dimension()));
        if (sameLevel && last != null && last == chunk) {
            return;
        }

        MinecraftServer server = player.level().getServer();
        // Claims are keyed by dimension and packed chunk, so the same coordinates in different
        // dimensions stay distinct.
        ClaimSavedData.Claim claim = ClaimSavedData.get(server).claim(player.level().dimension(), chunk);
        UUID owner = claim == null ? WILDERNESS : claim.owner();
        UUID before = LAST_OWNER.put(id, owner);
        // The owner is stored before this check, so moving into land with the same owner, even
        // across a dimension change, stays silent.
        if (before == null || before.equals(owner)) {
            return; // first tick after login, or same territory owner
        }

        ClanConfig.TerritoryMessages mode = ClanConfig.TERRITORY_MESSAGES.get();
        if (mode == ClanConfig.TerritoryMessages.OFF) {
            return;
        }

        Component subtitle = Component.empty();
        Component title;
        if (owner.equals(WILDERNESS)) {
            title = Component.translatable("nutecclans.territory.wilderness").withStyle(ChatFormatting.GRAY);
        } else if (owner.equals(ClaimSavedData.SERVER_OWNER)) {
            title = Component.translatable("nutecclans.territory.server").withStyle(ChatFormatting.GOLD);
        } else {
            Optional<Clan> land = ClanSavedData.get(server).byId(owner);
            if (land.isEmpty()) {
                return; // owning group no longer exists
            }
            title = Component.literal(land.get().name())
                    .withStyle(s -> s.withColor(land.get().color() & 0xFFFFFF));
            Optional<Clan> own = ClanSavedData.get(server).primaryClanOf(id);
            // The player's own territory takes precedence over an ally's; land of any other owner
            // gets no subtitle.
            if (own.isPresent() && own.get().id().equals(owner)) {
                subtitle = Component.translatable("nutecclans.territory.yours")
                        .withStyle(ChatFormatting.GREEN);
            } else if (own.isPresent() && own.get().relationWith(owner) == RelationType.ALLY) {
                subtitle = Component.translatable("nutecclans.territory.ally")
                        .withStyle(ChatFormatting.GREEN);
            }
        }

        // Any mode other than OFF and ACTIONBAR uses the title display.
        if (mode == ClanConfig.TerritoryMessages.ACTIONBAR) {
            player.displayClientMessage(Component.translatable("nutecclans.territory.entering", title), true);
        } else {
            // Timings are in ticks: 5 to fade in, 40 shown, 10 to fade out.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 40, 10));
            // The subtitle is sent before the title so it shows with the new title; an empty one
            // replaces any earlier subtitle.
            player.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
            player.connection.send(new ClientboundSetTitleTextPacket(title));
        }
    }
}
