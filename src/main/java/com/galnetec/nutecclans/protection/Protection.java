package com.galnetec.nutecclans.protection;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.ClaimSavedData.Claim;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.RelationType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Claim protection decisions. Everything is permission-style and per rank-permission;
 * allies gain only the rights their clan's land grants; flags gate the public layer. Admin
 * bypass skips the checks.
 *
 * Checks are off when their protect config switch is off.
 */
public final class Protection {
  private Protection() {}

  // --- admin bypass flag (in-memory) ---

  /** Admin bypass, toggled per player at runtime; {@link #forget} clears it. */
  private static final Set<UUID> BYPASS = new HashSet<>();

  /** Toggles bypass for a player; returns the new state. */
  public static boolean toggleBypass(UUID player) {
    // A failed remove means bypass was off, so it is turned on.
    if (!BYPASS.remove(player)) {
      BYPASS.add(player);
      return true;
    }
    return false;
  }

  public static boolean bypassing(UUID player) {
    return BYPASS.contains(player);
  }

  /**
   * Clears bypass and the message throttle. KeepOut's bounce cooldown is kept separately.
   */
  public static void forget(UUID player) {
    BYPASS.remove(player);
    LAST_MESSAGE.remove(player);
  }

  // --- claim lookups ---

  public static Claim claimAt(Level level, BlockPos pos) {
    if (!(level instanceof ServerLevel sl)) return null;
    return ClaimSavedData.get(sl.getServer())
        .claim(level.dimension(), ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
  }

  /** True if the land toggle is currently ON. Toggles are only honored when server-allowed. */
  public static boolean flag(MinecraftServer server, Claim claim, LandFlag flag) {
    // A flag counts as off unless the server config allows its id, whatever the land sets.
    if (!ClanConfig.ALLOWED_LAND_OPTIONS.get().contains(flag.id())) return false;
    return flag.in(ClaimSavedData.get(server).effectiveFlags(claim));
  }

  /** The player's clan, if any. */
  public static Optional<Clan> clanOf(MinecraftServer server, UUID player) {
    // Claim rights follow the player's primary clan.
    return ClanSavedData.get(server).primaryClanOf(player);
  }

  // --- the main permission: may this player use this block here? ---

  /** Whether the player holds the given permission at this position. */
  public static boolean can(ServerPlayer player, BlockPos pos, RankPermission permission) {
    if (!ClanConfig.PROTECT_BUILDING.get()) return true;
    if (bypassing(player.getUUID())) return true;
    Claim claim = claimAt(player.level(), pos);
    return claim == null || allowedOn(player, claim, permission);
  }

  /** Same decision for a known claim. */
  static boolean allowedOn(ServerPlayer player, Claim claim, RankPermission permission) {
    MinecraftServer server = player.level().getServer();
    // Server-owned land: no player may use it (admins only *bypass*).
    if (ClaimSavedData.SERVER_OWNER.equals(claim.owner())) return false;
    Optional<Clan> owner = ClanSavedData.get(server).byId(claim.owner());
    if (owner.isEmpty()) return true; // orphaned claim

    UUID id = player.getUUID();
    if (owner.get().isMember(id)) {
      // Members are judged only by rank. A member lacking the rank is denied even where a public
      // flag would let outsiders in.
      return owner.get().hasPermission(id, permission);
    }
    // The block list only matters for non-members here.
    if (ClaimSavedData.get(server).isBlocked(owner.get().id(), id)) return false; // banned

    // Allies gain only the rank permissions the clan's land grants.
    Optional<Clan> theirs = clanOf(server, id);
    if (theirs.isPresent()
        && owner.get().relationWith(theirs.get().id()) == RelationType.ALLY
        && (ClaimSavedData.get(server).land(owner.get().id()).allyPermissions() & permission.bit()) != 0) {
      return true;
    }
    // Public land: flags open specific rights to everyone.
    return switch (permission) {
      case PLACE_BLOCKS -> flag(server, claim, LandFlag.PUBLIC_PLACE);
      // Doors and redstone share one public flag.
      case USE_DOORS, USE_REDSTONE -> flag(server, claim, LandFlag.PUBLIC_DOORS);
      case PICKUP_ITEMS -> flag(server, claim, LandFlag.PUBLIC_PICKUP);
      default -> false;
    };
  }

  /** Membership check with bypass. */
  public static boolean isOwnerMember(ServerPlayer player, Claim claim) {
    return bypassing(player.getUUID())
        || ClanSavedData.get(player.level().getServer())
            .byId(claim.owner())
            .map(c -> c.isMember(player.getUUID()))
            .orElse(true); // orphaned claim → no restriction
  }

  // --- messaging (throttled) ---

  private static final Map<UUID, Long> LAST_MESSAGE = new HashMap<>();

  private static boolean throttled(ServerPlayer player) {
    // With denied messages switched off, every call counts as throttled and nothing is shown.
    if (!ClanConfig.DENIED_MESSAGE.get()) return true;
    long now = System.currentTimeMillis();
    Long last = LAST_MESSAGE.get(player.getUUID());
    // One-second window per player, shared by protection and friendly-fire messages.
    if (last != null && now - last < 1000) return true;
    LAST_MESSAGE.put(player.getUUID(), now);
    return false;
  }

  /** Denial message naming the owner, the player's relation, and the needed rank. */
  public static void deny(ServerPlayer player, BlockPos pos, RankPermission needed) {
    if (throttled(player)) return;
    MinecraftServer server = player.level().getServer();
    Claim claim = claimAt(player.level(), pos);
    Optional<Clan> owner = claim == null ? Optional.empty()
        : ClanSavedData.get(server).byId(claim.owner());
    Object ownerName = claim != null ? ClaimService.ownerName(server, claim.owner()) : "?";
    boolean ally = owner.isPresent() && clanOf(server, player.getUUID())
        .map(c -> owner.get().relationWith(c.id()) == RelationType.ALLY).orElse(false);
    Component msg;
    if (owner.isPresent() && owner.get().isMember(player.getUUID())) {
      // Member but lacks the rank for this block.
      msg = needed == null
          ? Component.translatable("nutecclans.error.no_permission")
          : Component.translatable("nutecclans.protect.denied_rank",
              Component.translatable(needed.translationKey()));
    } else if (ally) {
      msg = Component.translatable("nutecclans.protect.denied_ally", ownerName);
    } else {
      msg = Component.translatable("nutecclans.protect.denied", ownerName);
    }
    player.displayClientMessage(msg.copy().withStyle(ChatFormatting.RED), true);
  }

  /** Spatial protection toggle: whether moving from {@code from} into the claim at {@code to}
   * is blocked. Moves within one owner's land pass; otherwise blocked unless the target land
   * turns the {@code flag} option on. */
  public static boolean crossingBlocked(Level level, BlockPos from, BlockPos to,
      boolean toggleOn, LandFlag flag) {
    if (!toggleOn || !(level instanceof ServerLevel sl)) return false;
    ClaimSavedData data = ClaimSavedData.get(sl.getServer());
    Claim into = data.claim(level.dimension(), ChunkPos.asLong(to.getX() >> 4, to.getZ() >> 4));
    // Moving into unclaimed land is never blocked.
    if (into == null) return false;
    Claim outOf = data.claim(level.dimension(), ChunkPos.asLong(from.getX() >> 4, from.getZ() >> 4));
    // Moves between two claims of the same owner pass, even across separate claims.
    if (outOf != null && outOf.owner().equals(into.owner())) return false; // staying in one piece
    return !flag(sl.getServer(), into, flag);
  }

  /** Spatial protection toggle: whether this position lies on land where the flag is not enabled. */
  public static boolean landProtected(Level level, BlockPos pos, boolean toggleOn, LandFlag flag) {
    if (!toggleOn || !(level instanceof ServerLevel sl)) return false;
    Claim claim = claimAt(level, pos);
    return claim != null && !flag(sl.getServer(), claim, flag);
  }

  /** Friendly fire: same clan or allied. Attackers with bypass are exempt. */
  public static boolean pvpBlocked(ServerPlayer attacker, ServerPlayer victim) {
    // Self-damage is never blocked.
    if (!ClanConfig.NO_FRIENDLY_FIRE.get() || attacker == victim) return false;
    if (bypassing(attacker.getUUID())) return false;
    MinecraftServer server = attacker.level().getServer();
    Optional<Clan> a = clanOf(server, attacker.getUUID());
    Optional<Clan> v = clanOf(server, victim.getUUID());
    // Both players need a primary clan. Same clan or an ally relation from the attacker's clan
    // blocks the hit.
    return a.isPresent() && v.isPresent()
        && (a.get().id().equals(v.get().id())
            || a.get().relationWith(v.get().id()) == RelationType.ALLY);
  }

  /** Friendly-fire denial message, throttled alongside the protect hints. */
  public static void denyPvp(ServerPlayer attacker, ServerPlayer victim) {
    if (throttled(attacker)) return;
    attacker.displayClientMessage(Component.translatable("nutecclans.protect.pvp_friendly")
        .withStyle(ChatFormatting.RED), true);
  }
}
