package com.galnetec.nutecclans.protection;

import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.ClaimSavedData.Claim;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RelationType;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Keep Out enforcement. While a clan's land has the {@code keep_out} flag set, only its members
 * (and allied clans whose land allows it) may walk in. Other players get bounced back to the
 * nearest land they're allowed on.
 *
 * <p>Enforcement runs on the player tick. The check is one map lookup; the nearest-allowed-land
 * search only runs for a player who actually sits on a kept chunk, and bounces are rate-limited
 * per player.
 */
public final class KeepOut {
  private KeepOut() {}

  /** Per-player last-push tick, to rate-limit bounces. */
  private static final Map<UUID, Long> LAST_PUSH = new HashMap<>();

  /** How far out (in chunks) the nearest allowed land may be found before we give up. */
  private static final int SEARCH_CHUNKS = 16;

  /** Minimum ticks between two bounces for the same player. */
  private static final int COOLDOWN_TICKS = 6;

  /** Distance to push someone past a border so they clearly land on the allowed side. */
  private static final double CLEARANCE = 0.7;

  /** How close to a border the player must be to be pushed across it. */
  private static final double EDGE_RANGE = 3.0;

  @SubscribeEvent
  public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
    // Drops the cooldown entry on logout so the map only holds players who are online.
    LAST_PUSH.remove(event.getEntity().getUUID());
  }

  /** Whether this player may be on this claim at all (membership, allies, keep-out). */
  static boolean mayEnter(MinecraftServer server, ServerPlayer player, Claim claim) {
    // No claim or admin bypass means free entry, before any data lookup.
    if (claim == null || Protection.bypassing(player.getUUID())) return true;
    // The clan's block list is checked before the keep_out flag and before membership, so a
    // blocked player is kept out even when the flag is off.
    if (ClaimSavedData.get(server).isBlocked(claim.owner(), player.getUUID())) return false;
    if (!Protection.flag(server, claim, LandFlag.KEEP_OUT)) return true;
    Optional<Clan> owner = ClanSavedData.get(server).byId(claim.owner());
    // A claim whose owning clan no longer exists lets everyone in.
    if (owner.isEmpty() || owner.get().isMember(player.getUUID())) return true;
    // Alliance override: allied clans get in when the land grants enter permission.
    Optional<Clan> theirs = Protection.clanOf(server, player.getUUID());
    // All three must hold: the player has a primary clan, that clan is an ally, and the owner's
    // land allows allies to enter.
    return theirs.isPresent()
        && owner.get().relationWith(theirs.get().id()) == RelationType.ALLY
        && ClaimSavedData.get(server).land(owner.get().id()).alliesEnter();
  }

  private static boolean mayEnter(ServerLevel level, ServerPlayer player, int cx, int cz) {
    return mayEnter(level.getServer(), player,
        ClaimSavedData.get(level.getServer()).claim(level.dimension(), ChunkPos.asLong(cx, cz)));
  }

  @SubscribeEvent
  public static void onPlayerTick(PlayerTickEvent.Post event) {
    // Only server-side players are enforced, and spectators are skipped.
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    if (!(player.level() instanceof ServerLevel level)) return;
    if (player.isSpectator()) return;

    ChunkPos chunk = player.chunkPosition();
    if (mayEnter(level, player, chunk.x, chunk.z)) return;

    long now = level.getGameTime();
    Long last = LAST_PUSH.get(player.getUUID());
    // The cooldown only applies while now is at or after the stored tick. With COOLDOWN_TICKS 6, a
    // push at tick 100 allows the next at tick 106.
    if (last != null && (now - last) < COOLDOWN_TICKS && now >= last) return;

    // Nudge them across a nearby border of the kept land onto an allowed neighbour, with a small
    // push away from the border. If no allowed neighbour is near, fall back to the nearest
    // allowed land without any push.
    Vec3 momentum = Vec3.ZERO;
    Vec3 spot = acrossEdge(level, player, chunk);
    if (spot != null) {
      // Horizontal push of 0.35 toward the new spot. acrossEdge always moves at least CLEARANCE
      // along one axis, so the vector is never zero.
      momentum = new Vec3(spot.x - player.getX(), 0, spot.z - player.getZ())
          .normalize().scale(0.35);
    } else {
      spot = nearestEdge(level, player);
    }
    // With no allowed land within SEARCH_CHUNKS the player stays put, and no tick is recorded, so
    // the search repeats every tick.
    if (spot == null) return;

    // Dismounts first so the player alone is moved.
    if (player.isPassenger()) player.stopRiding();
    LAST_PUSH.put(player.getUUID(), now);
    player.teleportTo(spot.x, spot.y, spot.z);
    // The 0.15 hop is added only when there is a push. The fallback placement gets zero motion.
    player.setDeltaMovement(momentum.add(0, momentum.lengthSqr() > 0 ? 0.15 : 0, 0));
    // The client drives its own player's motion, so the new velocity is sent explicitly.
    player.connection.send(new ClientboundSetEntityMotionPacket(player));
    // Uses the chunk the player was bounced from, not the destination, to name the clan.
    Claim claim = ClaimSavedData.get(level.getServer()).claim(level.dimension(), chunk.toLong());
    String clanName = claim == null ? "?"
        : ClanSavedData.get(level.getServer()).byId(claim.owner())
            .map(Clan::name).orElse("?");
    boolean banned = claim != null
        && ClaimSavedData.get(level.getServer()).isBlocked(claim.owner(), player.getUUID());
    player.displayClientMessage(
        Component.translatable(banned ? "nutecclans.protect.blocked" : "nutecclans.protect.keep_out",
            clanName).withStyle(ChatFormatting.RED),
        true);
  }

  /**
   * The point just across the closest border with an adjacent chunk the player may enter.
   * {@code null} when the player isn't within {@link #EDGE_RANGE} of any such border.
   */
  private static Vec3 acrossEdge(ServerLevel level, ServerPlayer player, ChunkPos from) {
    double x = player.getX();
    double z = player.getZ();
    // Chunk origin in blocks, e.g. chunk -3 gives -48.
    double originX = from.x << 4;
    double originZ = from.z << 4;
    // distance into this chunk past each border: minX, maxX, minZ, maxZ.
    double[] depth = {
        x - originX, originX + 16 - x, z - originZ, originZ + 16 - z,
    };
    int[][] step = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    int best = -1;
    for (int i = 0; i < 4; i++) {
      // Depth example: x = 17.2 in chunk 1 (origin 16) gives 1.2 to minX and 14.8 to maxX.
      if (depth[i] > EDGE_RANGE) continue;                  // not near this border
      if (!mayEnter(level, player, from.x + step[i][0], from.z + step[i][1])) continue; // kept too
      // Strict comparison, so on a tie the earlier border in step order is kept.
      if (best >= 0 && depth[i] >= depth[best]) continue;   // closest border wins
      best = i;
    }
    if (best < 0) return null;

    // Only the crossed axis moves, to CLEARANCE past the border. E.g. origin 16 and border 0 gives
    // 15.3. The other axis keeps the player's coordinate.
    double nx = best == 0 ? originX - CLEARANCE : best == 1 ? originX + 16 + CLEARANCE : x;
    double nz = best == 2 ? originZ - CLEARANCE : best == 3 ? originZ + 16 + CLEARANCE : z;
    // Keep their height when the ground is continuous; otherwise settle them on the surface.
    double ny = player.getY();
    AABB shifted = player.getBoundingBox().move(nx - x, 0, nz - z);
    // If the shifted box would collide, the player is placed at the heightmap top of the target
    // column, ignoring leaves.
    if (!level.noCollision(player, shifted)) {
      ny = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
          (int) Math.floor(nx), (int) Math.floor(nz));
    }
    return new Vec3(nx, ny, nz);
  }

  /**
   * Where to put the player: the closest point inside the nearest allowed chunk, searched ring by
   * ring. Returns the standing surface of that point (y from the heightmap), or {@code null} if no
   * allowed land is in range.
   */
  private static Vec3 nearestEdge(ServerLevel level, ServerPlayer player) {
    ChunkPos start = player.chunkPosition();
    double px = player.getX();
    double pz = player.getZ();

    // Spiral outward ring by ring; take the closest point in the first ring with allowed land.
    double bestDist = Double.MAX_VALUE;
    double bestX = 0;
    double bestZ = 0;
    // Ring r is the square of chunks at Chebyshev distance r, which holds 8r chunks. All 16 rings
    // are at most 1088 claim lookups.
    for (int ring = 1; ring <= SEARCH_CHUNKS; ring++) {
      for (int dx = -ring; dx <= ring; dx++) {
        for (int dz = -ring; dz <= ring; dz++) {
          if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue; // ring edge only
          if (!mayEnter(level, player, start.x + dx, start.z + dz)) continue;
          // Clamp the player's position into this chunk — the closest point we may stand.
          double minX = (start.x + dx) << 4;
          double minZ = (start.z + dz) << 4;
          // Clamps to 0.5 inside the chunk edges, e.g. chunk minX 32 and px 10 give cx 32.5.
          double cx = Math.max(minX + 0.5, Math.min(minX + 15.5, px));
          double cz = Math.max(minZ + 0.5, Math.min(minZ + 15.5, pz));
          double d = (cx - px) * (cx - px) + (cz - pz) * (cz - pz);
          if (d < bestDist) {
            bestDist = d;
            bestX = cx;
            bestZ = cz;
          }
        }
      }
      // The search stops at the first ring holding any allowed chunk. Only that ring's points are
      // compared.
      if (bestDist < Double.MAX_VALUE) break; // nearest ring found — stop widening
    }
    if (bestDist == Double.MAX_VALUE) return null;

    BlockPos column = BlockPos.containing(bestX, 0, bestZ);
    int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
        column.getX(), column.getZ());
    // Keeps at least one block above the minimum build height for columns with no blocks.
    return new Vec3(bestX, Math.max(surface, level.getMinBuildHeight() + 1), bestZ);
  }
}
