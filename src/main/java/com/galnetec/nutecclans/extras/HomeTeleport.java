/*
 * Teleports a player to their primary clan's home, after an optional warmup and subject to a
 * per-player cooldown. start checks the clan, permission, home, dimension and cooldown, then
 * either teleports at once or records a Pending entry. Each server tick, onTick finishes or
 * cancels pending entries; onDamage cancels them on incoming damage, and onLogout drops them.
 * teleport looks up the home again when it fires and stamps LAST_USE, which start compares against
 * wall-clock time.
 */
package com.galnetec.nutecclans.extras;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.protection.Protection;
import com.galnetec.nutecclans.term.Terms;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Clan home TP with a warmup (during which moving or taking damage cancels it) and a
 * per-player cooldown. Players bypassing protection skip the permission and cooldown checks.
 */
public final class HomeTeleport {
    private HomeTeleport() {}

    /**
     * start is the position where the warmup began; dueTick is the server tick count at which the
     * teleport fires.
     */
    private record Pending(Vec3 start, long dueTick) {}

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Wall-clock milliseconds of each player's last completed teleport. onLogout does not clear
     * it, so the cooldown survives relogging.
     */
    private static final Map<UUID, Long> LAST_USE = new HashMap<>();

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        PENDING.remove(event.getEntity().getUUID());
    }

    /** @return an error to show the player, or {@code null} when the TP started/completed. */
    public static Component start(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (clan.isEmpty()) {
            return Component.translatable("nutecclans.error.not_in_group", Terms.singular());
        }
        // A bypassing player skips the permission check but still needs a clan with a set home.
        if (!clan.get().hasPermission(player.getUUID(), RankPermission.USE_HOME)
                && !Protection.bypassing(player.getUUID())) {
            return Component.translatable("nutecclans.error.no_permission");
        }
        Optional<GlobalPos> home = ClaimSavedData.get(server).home(clan.get().id());
        if (home.isEmpty()) {
            return Component.translatable("nutecclans.home.error.none", Terms.singular());
        }
        // A home in another dimension is refused only when the config disallows cross-dimension
        // homes.
        if (!ClanConfig.HOME_ACROSS_DIMENSIONS.get()
                && !home.get().dimension().equals(player.level().dimension())) {
            return Component.translatable("nutecclans.home.error.dimension");
        }

        long now = System.currentTimeMillis();
        Long last = LAST_USE.get(player.getUUID());
        long cooldownMs = ClanConfig.HOME_COOLDOWN_SECONDS.get() * 1000L;
        if (last != null && now - last < cooldownMs && !Protection.bypassing(player.getUUID())) {
            // The remaining time is rounded up to whole seconds: with a 30 s cooldown and 12.5 s
            // elapsed, (30000 - 12500 + 999) / 1000 = 18.
            return Component.translatable("nutecclans.home.error.cooldown",
                    (cooldownMs - (now - last) + 999) / 1000);
        }

        int warmup = ClanConfig.HOME_WARMUP_SECONDS.get();
        // A zero or negative warmup teleports at once and never touches the pending map.
        if (warmup <= 0) {
            teleport(player);
            return null;
        }
        // The warmup is counted at 20 ticks per second, so a 5 s warmup started at tick 1000 is
        // due at tick 1100. Calling start again replaces any existing entry, restarting the warmup
        // from the current position.
        PENDING.put(player.getUUID(), new Pending(player.position(), server.getTickCount() + warmup * 20L));
        player.sendSystemMessage(Component.translatable("nutecclans.home.warmup", warmup)
                .withStyle(ChatFormatting.GOLD));
        return null;
    }

    private static void cancel(ServerPlayer player, String reasonKey) {
        // A message is sent only when a teleport was actually pending, so repeated hits or
        // movement produce one notice.
        if (PENDING.remove(player.getUUID()) != null) {
            player.sendSystemMessage(Component.translatable(reasonKey).withStyle(ChatFormatting.RED));
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        // Any incoming damage cancels a pending teleport, whatever its source.
        if (event.getEntity() instanceof ServerPlayer player && PENDING.containsKey(player.getUUID())) {
            cancel(player, "nutecclans.home.cancel_damage");
        }
    }

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        long tick = server.getTickCount();
        // Iterating over a copy lets cancel and completion remove entries from PENDING inside the
        // loop.
        for (UUID id : List.copyOf(PENDING.keySet())) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            Pending p = PENDING.get(id);
            // Entries for players who are no longer online are dropped.
            if (player == null || p == null) {
                PENDING.remove(id);
                continue;
            }
            // A squared-distance limit of 0.25 means moving more than half a block from the start
            // cancels; turning the head does not.
            if (player.position().distanceToSqr(p.start()) > 0.25) {
                cancel(player, "nutecclans.home.cancel_move");
                continue;
            }
            long left = p.dueTick() - tick;
            if (left <= 0) {
                PENDING.remove(id);
                teleport(player);
            } else if (left % 20 == 0) {
                player.displayClientMessage(
                        Component.translatable("nutecclans.home.countdown", left / 20)
                                .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    private static void teleport(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        // Clan and home are looked up again because either may have changed during the warmup.
        Optional<GlobalPos> home = clan.flatMap(c -> ClaimSavedData.get(server).home(c.id()));
        if (home.isEmpty()) {
            player.sendSystemMessage(Component.translatable("nutecclans.home.error.none",
                    Terms.singular()).withStyle(ChatFormatting.RED));
            return;
        }
        ServerLevel level = server.getLevel(home.get().dimension());
        // If the home's dimension is not loaded on this server, the teleport silently stops and no
        // cooldown is recorded.
        if (level == null) {
            return;
        }
        BlockPos pos = home.get().pos();
        // A riding player is dismounted before being moved.
        if (player.isPassenger()) {
            player.stopRiding();
        }
        // Adding 0.5 to X and Z centres the player on the home block; the current facing is kept.
        player.teleportTo(level, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        // The cooldown starts only when a teleport has actually happened.
        LAST_USE.put(player.getUUID(), System.currentTimeMillis());
        player.displayClientMessage(Component.translatable("nutecclans.home.arrived", Terms.singularCap())
                .withStyle(ChatFormatting.GREEN), true);
    }
}
