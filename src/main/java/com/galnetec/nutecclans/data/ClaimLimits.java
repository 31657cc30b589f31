package com.galnetec.nutecclans.data;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.network.ClaimMapServer;
import com.galnetec.nutecclans.term.Terms;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Enforces the claim limit and the over-limit policy.
 *
 * <p>
 * Depending on {@link ClanConfig#OVER_LIMIT_ACTION}, a {@link Clan} with more claims than its limit keeps them, loses the newest excess at once, or gets
 * {@link ClanConfig#OVER_LIMIT_GRACE_HOURS} to recover; once the grace expires, only the excess is removed, newest claims first, never the home chunk.
 * A server tick (every {@link #CHECK_EVERY} ticks) drives grace expiry and enforcement; logging in inside a grace window shows a warning with the excess
 * and the time remaining.
 * </p>
 */
public final class ClaimLimits {
  private ClaimLimits() {
  }

  /** How often (in server ticks) the check runs; the grace drains by this many ticks each time. */
  private static final int CHECK_EVERY = 20;
  /**
   * At 20 ticks per second, one hour is 72,000 ticks.
   */
  private static final long TICKS_PER_HOUR = 3600L * 20L;

  /**
   * This counter lives in memory only and restarts with the server.
   */
  private static int tick;

  @SubscribeEvent
  public static void onServerTick(ServerTickEvent.Post event) {
    if (++tick % CHECK_EVERY != 0) return;
    // Persist the drained grace only once a minute.
    check(event.getServer(), tick % 1200 == 0);
  }

  @SubscribeEvent
  public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    MinecraftServer server = player.level().getServer();
    // Only the player's primary clan is checked for a grace warning.
    ClanSavedData.get(server).primaryClanOf(player.getUUID()).ifPresent(clan -> {
      ClaimSavedData claims = ClaimSavedData.get(server);
      claims.graceLeft(clan.id()).ifPresent(left -> player.sendSystemMessage(warning(clan, claims, left)));
    });
  }

  private static void check(MinecraftServer server, boolean save) {
    ClanConfig.OverLimitAction action = ClanConfig.OVER_LIMIT_ACTION.get();
    ClaimSavedData claims = ClaimSavedData.get(server);
    // The loop runs over a snapshot, so unclaiming and notifying cannot disturb the iteration.
    for (Clan clan : List.copyOf(ClanSavedData.get(server).all())) {
      int over = claims.count(clan.id()) - ClaimService.limit(clan);
      Optional<Long> grace = claims.graceLeft(clan.id());
      if (over <= 0 || action == ClanConfig.OverLimitAction.KEEP) {
        // Back under the limit, or policy keeps the claims: lift any active grace.
        if (grace.isPresent()) {
          claims.clearGrace(clan.id());
          // The "resolved" message is sent only when the clan is back under its limit, not when
          // the KEEP policy lifts the grace.
          if (over <= 0) notify(server, clan, Component.translatable("nutecclans.limit.resolved", Terms.singularCap())
              .withStyle(ChatFormatting.GREEN));
          ClaimMapServer.refreshAllViewers(server);
        }
      } else if (action == ClanConfig.OverLimitAction.UNCLAIM) {
        // Remove by policy immediately, without any grace.
        removeNewest(server, clan, over);
      } else if (grace.isEmpty()) {
        // Example: 24 hours gives 1,728,000 ticks. The new grace is saved immediately, unlike the
        // drained value, which is saved once a minute.
        long ticks = ClanConfig.OVER_LIMIT_GRACE_HOURS.get() * TICKS_PER_HOUR;
        claims.setGrace(clan.id(), ticks, true);
        notify(server, clan, warning(clan, claims, ticks));
        ClaimMapServer.refreshAllViewers(server);
      } else {
        // Grace drains only while ticks run, so time with the server stopped does not count.
        long left = grace.get() - CHECK_EVERY;
        if (left <= 0) {
          // The grace is cleared first. If removeNewest cannot remove enough, the next check finds
          // the clan still over with no grace and starts a fresh one.
          claims.clearGrace(clan.id());
          removeNewest(server, clan, over);
        } else {
          claims.setGrace(clan.id(), left, save);
          // One reminder when the last hour starts.
          if (grace.get() > TICKS_PER_HOUR && left <= TICKS_PER_HOUR)
            notify(server, clan, warning(clan, claims, left));
        }
      }
    }
  }

  /** Grace warning naming the excess and the time left as hours and minutes. */
  static Component warning(Clan clan, ClaimSavedData claims, long ticksLeft) {
    int over = Math.max(0, claims.count(clan.id()) - ClaimService.limit(clan));
    // 1,200 ticks make a minute, and the division truncates. Example: 73,500 ticks gives 61
    // minutes, shown as 1 h 1 min.
    long minutes = Math.max(0L, ticksLeft / 1200L);
    return Component.translatable("nutecclans.limit.grace", Terms.singularCap(), over,
        minutes / 60L, minutes % 60L)
        .withStyle(ChatFormatting.GOLD);
  }

  /** Removes up to {@code count} newest claims, sparing the home chunk and, if configured, claims whose removal would cut others off from home. */
  private static void removeNewest(MinecraftServer server, Clan clan, int count) {
    ClaimSavedData claims = ClaimSavedData.get(server);
    Optional<GlobalPos> home = claims.home(clan.id());
    // The connectivity check applies only when the clan has a home.
    boolean keepConnected = ClanConfig.REQUIRE_CONNECTED_TO_HOME.get() && home.isPresent();

    int removed = 0;
    for (ClaimSavedData.Located c : claims.claimsNewestFirst(clan.id())) {
      if (removed >= count) break;
      // Never remove the home chunk.
      long homeChunk = home.filter(h -> h.dimension().equals(c.dimension()))
        .map(h -> new ChunkPos(h.pos()).toLong()).orElse(Long.MIN_VALUE);
      if (c.chunk() == homeChunk) continue;
      // Skip claims whose removal would split other claims off from home.
      if (keepConnected && homeChunk != Long.MIN_VALUE && ClaimService.cutsOff(claims, c.dimension(), clan.id(), homeChunk, c.chunk()))
        continue;
      claims.unclaim(c.dimension(), c.chunk());
      removed++;
    }
    // Fewer than count claims may be removed, and the clan then stays over its limit. With nothing
    // removed, there is no audit entry or message.
    if (removed > 0) {
      // The actor is null, so this is logged as a non-player event. "auto_unclaimed" is not in
      // MERGED, so each run appends its own entry.
      AuditLogData.add(server, clan.id(), null, "auto_unclaimed", removed, ClaimService.limit(clan));
      notify(server, clan, Component.translatable("nutecclans.limit.removed", removed, Terms.singular(),
          ClaimService.limit(clan)).withStyle(ChatFormatting.RED));
      ClaimMapServer.refreshAllViewers(server);
    }
  }

  private static void notify(MinecraftServer server, Clan clan, Component message) {
    for (UUID member : clan.members().keySet()) {
      // Only online members receive the message.
      ServerPlayer p = server.getPlayerList().getPlayer(member);
      if (p != null) p.sendSystemMessage(message);
    }
  }
}
