package com.galnetec.nutecclans.data;

import com.mojang.authlib.GameProfile;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.network.ClaimMapServer;
import com.galnetec.nutecclans.network.ClanGuiServer;
import com.galnetec.nutecclans.term.Terms;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The rules behind claiming: what a clan may add to its land and what it may take away, plus the
 * clan's home point, land options and blocked players. Rejected actions throw
 * {@link ClanActionException}.
 */
public final class ClaimService {

    /** Largest number of chunks handled in one claim or unclaim call. */
    public static final int MAX_BATCH = 128;
    /** Most players one clan may have blocked at once. */
    public static final int MAX_BLOCKED = 200;

    /**
     * changed counts chunks actually altered; error is the first refusal, or null if none.
     */
    public record Result(int changed, @Nullable Component error) {}

    private ClaimService() {}

    // ----------------------------------------------------------- policy

    /** Chunks a clan may own: base plus a step per member, capped by config and any server extra. */
    public static int limit(Clan clan) {
        long base = ClanConfig.BASE_CLAIMS.get();
        long scaled = base + (long) ClanConfig.CLAIMS_PER_MEMBER.get() * clan.members().size();
        int configCap = ClanConfig.MAX_CLAIMS.get();
        if (configCap > 0) scaled = Math.min(scaled, configCap);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) scaled += ClaimSavedData.get(server).limitBonus(clan.id());
        // The sum is kept in a long so large config values cannot overflow. It is then clamped to
        // 0..Integer.MAX_VALUE, so a negative bonus yields 0, not a negative limit.
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, scaled));
    }

    /** Whether claiming may happen in {@code dimension}. */
    public static boolean dimensionAllowed(ResourceKey<Level> dimension) {
        boolean listed = ClanConfig.CLAIM_DIMENSIONS.get().stream()
                .anyMatch(s -> s.strip().equals(dimension.location().toString()));
        // With the allow-list mode the dimension must be listed; otherwise it must not be. An
        // empty list therefore allows nothing in allow-list mode and everything in the other mode.
        // Entries are compared to the full id after stripping spaces.
        return ClanConfig.DIMENSIONS_ARE_ALLOW_LIST.get() == listed;
    }

    private static Component error(String key, Object... args) {
        return Component.translatable(key, args);
    }

    private static Clan ownClan(MinecraftServer server, UUID player) throws ClanActionException {
        return ClanSavedData.get(server).primaryClanOf(player)
                .orElseThrow(() -> new ClanActionException(
                        error("nutecclans.error.not_in_group", Terms.singular())));
    }

    private static void require(Clan clan, UUID player, RankPermission permission)
            throws ClanActionException {
        if (!clan.hasPermission(player, permission)) {
            throw new ClanActionException(error("nutecclans.error.no_permission"));
        }
    }

    /** A readable name for who owns a chunk, for error messages. */
    public static Component ownerName(MinecraftServer server, UUID owner) {
        if (ClaimSavedData.SERVER_OWNER.equals(owner)) {
            return Component.translatable("nutecclans.territory.server");
        }
        // Shows "?" when the owner id matches no known clan.
        return Component.literal(ClanSavedData.get(server).byId(owner).map(Clan::name).orElse("?"));
    }

    // ----------------------------------------------------- connectivity

    private static long[] neighbours(long chunk) {
        int x = ChunkPos.getX(chunk);
        int z = ChunkPos.getZ(chunk);
        return new long[]{
                ChunkPos.asLong(x + 1, z), ChunkPos.asLong(x - 1, z),
                ChunkPos.asLong(x, z + 1), ChunkPos.asLong(x, z - 1)
        };
    }

    /**
     * The clan's chunks in {@code dim} reachable from {@code start} through edge neighbours of the
     * same owner, walking as if {@code removed} were gone. Pass {@link Long#MIN_VALUE} to ignore a
     * removal.
     */
    private static LongOpenHashSet connected(ClaimSavedData data, ResourceKey<Level> dim, UUID owner,
                                             long start, long removed) {
        LongOpenHashSet seen = new LongOpenHashSet();
        // A removed or foreign start yields an empty set, and every membership test against it
        // then fails.
        if (start == removed || !owner.equals(data.owner(dim, start))) return seen;
        ArrayDeque<Long> queue = new ArrayDeque<>();
        seen.add(start);
        queue.add(start);
        while (!queue.isEmpty()) {
            for (long n : neighbours(queue.poll())) {
                if (n == removed || seen.contains(n)) continue;
                if (owner.equals(data.owner(dim, n))) {
                    seen.add(n);
                    queue.add(n);
                }
            }
        }
        return seen;
    }

    /** Whether removing {@code chunk} would cut part of the clan off from its home chunk. */
    static boolean cutsOff(ClaimSavedData data, ResourceKey<Level> dim, UUID owner, long homeChunk,
                           long chunk) {
        LongOpenHashSet before = connected(data, dim, owner, homeChunk, Long.MIN_VALUE);
        // A chunk outside the home's connected land cannot disconnect anything from the home, so
        // it may always go.
        if (!before.contains(chunk)) return false;
        LongOpenHashSet after = connected(data, dim, owner, homeChunk, chunk);
        // The set before includes the chunk itself, so a clean removal shrinks it by exactly one.
        // For example, 10 connected chunks losing a leaf leave 9 and pass, but losing a bridge
        // that strands 3 leaves 6, which is less than 9 and so cuts off.
        return after.size() < before.size() - 1;
    }

    /** The clan's home, but only if it may anchor claims: the rule is on and the home is set. */
    private static Optional<GlobalPos> connectedHome(ClaimSavedData data, UUID owner) {
        return ClanConfig.REQUIRE_CONNECTED_TO_HOME.get() ? data.home(owner) : Optional.empty();
    }

    // ------------------------------------------------------------- claim

    /**
     * Adds chunks to the player's clan. Chunks that break a rule are skipped and the rest are still
     * claimed; the first failure is returned as the error.
     */
    public static Result claim(ServerPlayer player, Collection<Long> chunks) throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.CLAIM);

        ResourceKey<Level> dim = player.level().dimension();
        if (!dimensionAllowed(dim)) {
            throw new ClanActionException(error("nutecclans.claim.error.dimension"));
        }

        ClaimSavedData data = ClaimSavedData.get(server);
        Optional<GlobalPos> home = connectedHome(data, clan.id());
        // A home in another dimension can never connect to land here, so the whole call is refused
        // rather than each chunk failing.
        if (home.isPresent() && !home.get().dimension().equals(dim)) {
            throw new ClanActionException(error("nutecclans.claim.error.not_connected"));
        }
        LongOpenHashSet homeLand = home
                .map(h -> connected(data, dim, clan.id(), new ChunkPos(h.pos()).toLong(), Long.MIN_VALUE))
                .orElse(null);

        ChunkPos center = player.chunkPosition();
        int maxDistance = ClanConfig.MAX_CLAIM_DISTANCE.get();
        int buffer = ClanConfig.BUFFER_CHUNKS.get();
        boolean adjacent = ClanConfig.REQUIRE_ADJACENT.get();
        int limit = limit(clan);

        int changed = 0;
        Component firstError = null;
        int n = 0;
        for (long chunk : chunks) {
            // Counts every entry, skipped ones included, so at most MAX_BATCH entries are looked
            // at and the rest are ignored without an error.
            if (n++ >= MAX_BATCH) break;
            Component reason = null;
            int x = ChunkPos.getX(chunk);
            int z = ChunkPos.getZ(chunk);
            UUID owner = data.owner(dim, chunk);
            // Chunks already owned by this clan, or beyond the border, are skipped silently and
            // set no error.
            if (clan.id().equals(owner) || !validChunk(x, z)) continue;

            // The checks run in a fixed order and only the first failing reason is kept for a
            // chunk. The cheap coordinate checks come before the lookups that scan neighbours.
            if (maxDistance > 0 && center.getChessboardDistance(x, z) > maxDistance) {
                reason = error("nutecclans.claim.error.too_far", maxDistance);
            } else if (nearSpawn(server, dim, x, z)) {
                reason = error("nutecclans.claim.error.spawn", ClanConfig.SPAWN_PROTECTION_RADIUS.get());
            } else if (owner != null) {
                reason = error("nutecclans.claim.error.taken", ownerName(server, owner));
            } else if (data.count(clan.id()) >= limit) {
                reason = error("nutecclans.claim.error.limit", limit);
            } else {
                UUID near;
                // Scans a square of (2 * buffer + 1)² chunks around the target, e.g. 25 chunks for
                // a buffer of 2. Any owner other than this clan blocks the claim.
                if (buffer > 0 && (near = otherNearby(data, dim, x, z, buffer, clan.id())) != null) {
                    reason = error("nutecclans.claim.error.buffer", buffer, ownerName(server, near));
                } else if (homeLand != null && !touches(homeLand, chunk)) {
                    reason = error("nutecclans.claim.error.not_connected");
                } else if (adjacent && data.hasClaimIn(dim, clan.id())
                        && !touchesOwn(data, dim, chunk, clan.id())) {
                    reason = error("nutecclans.claim.error.adjacent");
                }
            }

            if (reason != null) {
                if (firstError == null) firstError = reason;
                continue;
            }
            data.claim(dim, chunk, clan.id(), player.getUUID());
            if (homeLand != null) homeLand.add(chunk); // later chunks of the batch may connect through this one
            changed++;
        }
        if (changed > 0) {
            AuditLogData.add(server, clan.id(), player.getUUID(), "claimed", changed, dimensionName(dim));
            ClaimMapServer.refreshViewers(server, dim);
        }
        return new Result(changed, firstError);
    }

    // ----------------------------------------------------------- unclaim

    public static Result unclaim(ServerPlayer player, Collection<Long> chunks) throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.UNCLAIM);

        ResourceKey<Level> dim = player.level().dimension();
        ClaimSavedData data = ClaimSavedData.get(server);
        Optional<GlobalPos> home = data.home(clan.id());
        // Long.MIN_VALUE stands for no home in this dimension. In that case the connection rule
        // cannot apply here.
        long homeChunk = home.filter(h -> h.dimension().equals(dim))
                .map(h -> new ChunkPos(h.pos()).toLong()).orElse(Long.MIN_VALUE);
        boolean keepConnected = ClanConfig.REQUIRE_CONNECTED_TO_HOME.get()
                && homeChunk != Long.MIN_VALUE;

        int changed = 0;
        Component firstError = null;
        boolean homeLost = false;
        int n = 0;
        for (long chunk : chunks) {
            if (n++ >= MAX_BATCH) break;
            UUID owner = data.owner(dim, chunk);
            // Unowned chunks are skipped without an error.
            if (owner == null) continue;
            Component reason = null;
            if (!owner.equals(clan.id())) {
                reason = error("nutecclans.claim.error.not_yours", ownerName(server, owner));
            } else if (keepConnected && chunk == homeChunk) {
                reason = error("nutecclans.claim.error.home_chunk");
            } else if (keepConnected && cutsOff(data, dim, clan.id(), homeChunk, chunk)) {
                reason = error("nutecclans.claim.error.cuts_off");
            }
            if (reason != null) {
                if (firstError == null) firstError = reason;
                continue;
            }
            data.unclaim(dim, chunk);
            // The home lives on a chunk, so losing that chunk loses the home.
            if (chunk == homeChunk) {
                data.clearHome(clan.id());
                homeLost = true;
            }
            changed++;
        }
        if (homeLost) {
            Component msg = error("nutecclans.home.lost", Terms.singular());
            // Only online members are told; offline members get no message.
            for (UUID member : clan.members().keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(member);
                if (p != null) p.sendSystemMessage(msg);
            }
        }
        if (changed > 0) {
            AuditLogData.add(server, clan.id(), player.getUUID(), "unclaimed", changed, dimensionName(dim));
            ClaimMapServer.refreshViewers(server, dim);
        }
        return new Result(changed, firstError);
    }

    // ------------------------------------------------------- home point

    /** Sets the home to the player's own position, which must lie on the clan's own land. */
    public static BlockPos setHome(ServerPlayer player) throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.SET_HOME);

        ClaimSavedData data = ClaimSavedData.get(server);
        ResourceKey<Level> dim = player.level().dimension();
        BlockPos pos = player.blockPosition();
        if (!clan.id().equals(data.owner(dim, new ChunkPos(pos).toLong()))) {
            throw new ClanActionException(error("nutecclans.home.error.not_own_land"));
        }

        data.setHome(clan.id(), dim, pos);
        AuditLogData.add(server, clan.id(), player.getUUID(), "home_set",
                pos.getX() + ", " + pos.getY() + ", " + pos.getZ());
        // All viewers are refreshed because the home may sit in any dimension.
        ClaimMapServer.refreshAllViewers(server);
        return pos;
    }

    /** Removes the home point again. */
    public static void clearHome(ServerPlayer player) throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.SET_HOME);
        // clearHome reports false when no home was set, which is turned into an error.
        if (!ClaimSavedData.get(server).clearHome(clan.id())) {
            throw new ClanActionException(error("nutecclans.home.error.none", Terms.singular()));
        }
        AuditLogData.add(server, clan.id(), player.getUUID(), "home_removed");
        ClaimMapServer.refreshAllViewers(server);
    }

    // ------------------------------------------------------- life cycle

    /** Drops everything a clan owned. */
    public static void onDisband(MinecraftServer server, UUID clanId) {
        // Viewers are refreshed only when something was actually removed.
        if (ClaimSavedData.get(server).removeAll(clanId) > 0) {
            ClaimMapServer.refreshAllViewers(server);
        }
    }

    // ------------------------------------------------ land protection

    /**
     * Whether {@code permission} may be handed to allies: only building, using and container
     * permissions.
     */
    public static boolean allyGrantable(RankPermission p) {
        return p.category() == PermissionCategory.BUILDING
                || p.category() == PermissionCategory.USING
                || p.category() == PermissionCategory.CONTAINERS;
    }

    /** Whether an option may be switched on, per the server config. */
    public static boolean landOptionAllowed(LandFlag flag) {
        return ClanConfig.ALLOWED_LAND_OPTIONS.get().contains(flag.id());
    }

    /** Sets whether the clan's land has this option on by default. */
    public static void setLandDefault(ServerPlayer player, LandFlag flag, boolean on)
            throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.MANAGE_LAND);
        // Switching an option off is always accepted, so options the config no longer allows can
        // still be turned off.
        if (on && !landOptionAllowed(flag)) {
            throw new ClanActionException(error("nutecclans.land.error.not_allowed"));
        }
        ClaimSavedData data = ClaimSavedData.get(server);
        ClaimSavedData.LandSettings land = data.land(clan.id());
        int bits = on ? land.defaults() | flag.bit() : land.defaults() & ~flag.bit();
        data.setLand(clan.id(), new ClaimSavedData.LandSettings(bits, land.allyPermissions(), land.alliesEnter()));
        AuditLogData.add(server, clan.id(), player.getUUID(), on ? "land_on" : "land_off",
                "@" + flag.translationKey());
        ClaimMapServer.refreshAllViewers(server);
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    /** Hands {@code permission} to allies, or takes it back. Only for allyGrantable ones. */
    public static void setAllyPermission(ServerPlayer player, RankPermission permission, boolean on)
            throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.MANAGE_LAND);
        if (!allyGrantable(permission)) {
            throw new ClanActionException(error("nutecclans.land.error.not_allowed"));
        }
        ClaimSavedData data = ClaimSavedData.get(server);
        ClaimSavedData.LandSettings land = data.land(clan.id());
        // Ally permissions are a long bit set while land defaults are an int, so the two masks
        // must not be mixed.
        long bits = on ? land.allyPermissions() | permission.bit()
                : land.allyPermissions() & ~permission.bit();
        data.setLand(clan.id(), new ClaimSavedData.LandSettings(land.defaults(), bits, land.alliesEnter()));
        AuditLogData.add(server, clan.id(), player.getUUID(), on ? "ally_perm_on" : "ally_perm_off",
                "@" + permission.translationKey());
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    // ---- blocked players ----

    /**
     * Blocks a player from this clan's land. Resolves an online player first, then the name cache —
     * so offline players can be blocked too — and says so when the name is unknown, instead of
     * silently blocking somebody.
     */
    public static String blockPlayer(ServerPlayer actor, String rawName) throws ClanActionException {
        MinecraftServer server = actor.level().getServer();
        Clan clan = ownClan(server, actor.getUUID());
        require(clan, actor.getUUID(), RankPermission.BLOCK_PLAYERS);

        String name = rawName.strip();
        // An empty name is reported as unknown rather than looked up.
        if (name.isEmpty()) throw new ClanActionException(error("nutecclans.block.error.unknown", name));

        UUID id;
        String exact;
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) {
            id = online.getUUID();
            exact = online.getName().getString();
        } else {
            // The profile cache may be absent; that is treated like an unknown name.
            Optional<GameProfile> found = Optional.ofNullable(server.getProfileCache())
                    .flatMap(cache -> cache.get(name));
            if (found.isEmpty()) throw new ClanActionException(error("nutecclans.block.error.unknown", name));
            id = found.get().getId();
            exact = found.get().getName();
        }

        // Members cannot be blocked. These checks run before the size check, so a full list still
        // reports those cases first.
        if (clan.isMember(id)) {
            throw new ClanActionException(error("nutecclans.block.error.member", exact, Terms.singular()));
        }
        ClaimSavedData data = ClaimSavedData.get(server);
        if (data.isBlocked(clan.id(), id)) {
            throw new ClanActionException(error("nutecclans.block.error.already", exact));
        }
        // Checked before adding, so the list never grows past MAX_BLOCKED.
        if (data.blockedBy(clan.id()).size() >= MAX_BLOCKED) {
            throw new ClanActionException(error("nutecclans.block.error.full", MAX_BLOCKED));
        }

        // The exact name from the player or profile is stored and returned, not the typed one.
        data.block(clan.id(), id, exact);
        AuditLogData.add(server, clan.id(), actor.getUUID(), "blocked", exact);

        // Drop any pending invite to and join request from the blocked player.
        InviteManager.remove(id, clan.id());
        // Both are dropped so a blocked player cannot join through an earlier invite or request.
        ClanSavedData.get(server).removeJoinRequest(clan, id);

        ServerPlayer target = server.getPlayerList().getPlayer(id);
        if (target != null) {
            target.sendSystemMessage(error("nutecclans.block.notify", Terms.singular(), clan.name()));
            ClanGuiServer.refresh(server, List.of(id));
        }
        ClanGuiServer.refresh(server, clan.members().keySet());
        return exact;
    }

    /** Lifts a block. The target is not notified. */
    public static void unblockPlayer(ServerPlayer actor, UUID player) throws ClanActionException {
        MinecraftServer server = actor.level().getServer();
        Clan clan = ownClan(server, actor.getUUID());
        require(clan, actor.getUUID(), RankPermission.BLOCK_PLAYERS);
        // The stored name is read before unblocking, because the entry and its name are gone
        // afterwards. Unknown entries fall back to the GUI's name lookup.
        String unblockedName = ClaimSavedData.get(server).blockedBy(clan.id()).stream()
                .filter(b -> b.player().equals(player))
                .map(ClaimSavedData.Blocked::name)
                .findFirst()
                .orElse(ClanGuiServer.playerName(server, player));
        if (!ClaimSavedData.get(server).unblock(clan.id(), player)) {
            throw new ClanActionException(error("nutecclans.block.error.not_blocked"));
        }
        AuditLogData.add(server, clan.id(), actor.getUUID(), "unblocked", unblockedName);
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    /** Sets whether allies may enter at all, independently of their building rights. */
    public static void setAlliesEnter(ServerPlayer player, boolean on) throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.MANAGE_LAND);
        ClaimSavedData data = ClaimSavedData.get(server);
        ClaimSavedData.LandSettings land = data.land(clan.id());
        data.setLand(clan.id(), new ClaimSavedData.LandSettings(
                land.defaults(), land.allyPermissions(), on));
        AuditLogData.add(server, clan.id(), player.getUUID(), on ? "ally_enter_on" : "ally_enter_off");
        ClanGuiServer.refresh(server, clan.members().keySet());
    }

    /**
     * Applies one world-map choice: sets {@code flag} on the chunk, or clears the chunk's own choice
     * so it follows the defaults again. {@code flag} may be {@code null} only for the latter.
     */
    public static void setChunkOption(ServerPlayer player, long chunk, @Nullable LandFlag flag, boolean on)
            throws ClanActionException {
        MinecraftServer server = player.level().getServer();
        Clan clan = ownClan(server, player.getUUID());
        require(clan, player.getUUID(), RankPermission.MANAGE_LAND);
        ResourceKey<Level> dim = player.level().dimension();
        ClaimSavedData data = ClaimSavedData.get(server);
        ClaimSavedData.Claim claim = data.claim(dim, chunk);
        if (claim == null || !claim.owner().equals(clan.id())) {
            throw new ClanActionException(error("nutecclans.land.error.not_own_chunk"));
        }
        String where = ChunkPos.getX(chunk) + ", " + ChunkPos.getZ(chunk);
        if (flag == null) {
            // -1 clears the chunk's own choice, so it follows the clan defaults again.
            data.setChunkFlags(dim, chunk, ClaimSavedData.USE_DEFAULT);
            AuditLogData.add(server, clan.id(), player.getUUID(), "chunk_default", where);
        } else {
            // As with the defaults, only switching on is checked against the config.
            if (on && !landOptionAllowed(flag)) {
                throw new ClanActionException(error("nutecclans.land.error.not_allowed"));
            }
            AuditLogData.add(server, clan.id(), player.getUUID(), on ? "chunk_on" : "chunk_off",
                    "@" + flag.translationKey(), where);
            // Start from the chunk's effective flags so the other options keep their current state.
            int bits = data.effectiveFlags(claim);
            data.setChunkFlags(dim, chunk, on ? bits | flag.bit() : bits & ~flag.bit());
        }
        ClaimMapServer.refreshViewers(server, dim);
    }

    // ----------------------------------------------------------- helpers

    /**
     * Chunk coordinates within the level border the game itself enforces. Beyond it no block can be
     * placed, so a claim there would be worthless and only bloat the saved data.
     */
    public static boolean validChunk(int x, int z) {
        int max = 1_875_000; // = (60 000 000 / 2) / 16, the vanilla hard limit
        return Math.abs(x) <= max && Math.abs(z) <= max;
    }

    /** Whether the chunk lies within the configured radius of the overworld spawn. */
    static boolean nearSpawn(MinecraftServer server, ResourceKey<Level> dim, int x, int z) {
        int radius = ClanConfig.SPAWN_PROTECTION_RADIUS.get();
        if (radius <= 0) return false;
        // Spawn protection only applies in the overworld.
        if (!Level.OVERWORLD.equals(dim)) return false;
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        // Measure to the chunk's nearest block, not its centre, or the edge would creep outward.
        int sx = spawn.getX();
        int sz = spawn.getZ();
        // Clamps the spawn into the chunk's block range to find its nearest block. Example: spawn
        // x 100, z -40 and chunk 3, -3 (blocks 48..63 and -48..-33) give 63, -40. That is 37
        // blocks away, so with radius 40 the chunk is near spawn, since 1369 < 1600.
        int nx = Math.max(x << 4, Math.min((x << 4) + 15, sx));
        int nz = Math.max(z << 4, Math.min((z << 4) + 15, sz));
        // Squares are taken in long, as offsets of tens of millions would overflow an int.
        long dx = nx - sx;
        long dz = nz - sz;
        // Strictly less than, so a chunk exactly radius blocks away may be claimed. If spawn lies
        // inside the chunk, the distance is 0 and it is near for any positive radius.
        return dx * dx + dz * dz < (long) radius * radius;
    }

    static String dimensionName(ResourceKey<Level> dim) {
        String path = dim.location().getPath();
        // Only the path is shown, e.g. "the_nether" becomes "The nether"; an empty path falls back
        // to the full id.
        return path.isEmpty() ? dim.location().toString()
                : Character.toUpperCase(path.charAt(0)) + path.substring(1).replace('_', ' ');
    }

    private static @Nullable UUID otherNearby(ClaimSavedData data, ResourceKey<Level> dim, int x, int z,
                                              int buffer, UUID self) {
        for (int dx = -buffer; dx <= buffer; dx++) {
            for (int dz = -buffer; dz <= buffer; dz++) {
                UUID o = data.owner(dim, ChunkPos.asLong(x + dx, z + dz));
                if (o != null && !o.equals(self)) return o;
            }
        }
        return null;
    }

    private static boolean touches(LongOpenHashSet land, long chunk) {
        for (long n : neighbours(chunk)) if (land.contains(n)) return true;
        return false;
    }

    private static boolean touchesOwn(ClaimSavedData data, ResourceKey<Level> dim, long chunk, UUID self) {
        for (long n : neighbours(chunk)) if (self.equals(data.owner(dim, n))) return true;
        return false;
    }
}
