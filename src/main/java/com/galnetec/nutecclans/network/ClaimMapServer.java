/*
 * Handles the map-related GUI requests on the server: opening or moving the map, claiming and
 * unclaiming, setting home, land-permission edits, nearby player markers and the claim border
 * overlay. VIEWERS is the shared state. handleRequest records a viewer's center and radius, and
 * send reads that entry or falls back to the player's current chunk and the configured radius.
 * build scans the square window, numbers each distinct claimer in order of first appearance and
 * hides per-chunk flags except for the viewer's own clan. refreshViewers and refreshAllViewers
 * resend to tracked viewers and drop those no longer online.
 */
package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanActionException;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.LandFlag;
import com.galnetec.nutecclans.data.RankPermission;
import com.galnetec.nutecclans.data.RelationType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Server-side handling for the GUI's map window: open/refresh (send the current
 * window), claim/unclaim via {@link ClaimService} (then resend the window),
 * set-home, land edits, map players and the border. The open window's center
 * is tracked per viewer so refreshes keep it.
 */
public final class ClaimMapServer {
    /** Map window radius clamp. */
    public static final int MAX_RADIUS = 32;

    /**
     * Only static members; no instances are created.
     */
    private ClaimMapServer() {
    }

    /**
     * Center chunk coordinates and radius in chunks of one viewer's map.
     */
    private record Window(int x, int z, int radius) {}

    /** Where each viewer's map is currently centered. */
    private static final Map<UUID, Window> VIEWERS = new HashMap<>();

    /** Drop a viewer's window. */
    public static void forgetViewer(UUID player) {
        // Once removed, the next send centers on the player's current chunk with the configured
        // radius.
        VIEWERS.remove(player);
    }

    public static void handleRequest(ClanGuiRequests.ClaimMapRequest request, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            // Clamps the requested radius into 2..MAX_RADIUS; for example, 0 becomes 2 and 100
            // becomes 32.
            int radius = Math.max(2, Math.min(MAX_RADIUS, request.radius()));
            // For an invalid center the stored window is left unchanged, including its old radius,
            // so the clamped radius is discarded too.
            if (ClaimService.validChunk(request.centerX(), request.centerZ())) {
                VIEWERS.put(player.getUUID(), new Window(request.centerX(), request.centerZ(), radius));
            }
            // The window is sent even when the new center was rejected, so the client always gets
            // a reply.
            send(player);
        }
    }

    public static void handleClaim(ClanGuiRequests.ClaimChunks request, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            try {
                ClaimService.Result result = request.claim()
                        ? ClaimService.claim(player, request.chunks())
                        : ClaimService.unclaim(player, request.chunks());
                Component status = null;
                boolean error = false;
                // Only a real change reports success; the shown total comes from the player's
                // primary clan and is 0 if there is none.
                if (result.changed() > 0) {
                    int count = ClanSavedData.get(server).primaryClanOf(player.getUUID())
                            .map(c -> ClaimSavedData.get(server).count(c.id())).orElse(0);
                    status = Component.translatable(request.claim()
                            ? "nutecclans.claim.claimed" : "nutecclans.claim.unclaimed",
                            result.changed(), count);
                } else if (result.error() != null) {
                    status = result.error();
                    error = true;
                }
                // When nothing changed and no error was returned, no status message is sent.
                if (status != null) ClanGuiServer.send(player, false, status, error);
            } catch (ClanActionException e) {
                ClanGuiServer.send(player, false, e.reason(), true);
            }
            // The map is resent after success, failure or exception alike, so the client redraws
            // the actual claim state.
            send(player);
        }
    }

    public static void handleSetHome(ClanGuiRequests.SetHome request, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            try {
                if (request.clear()) {
                    ClaimService.clearHome(player);
                    ClanGuiServer.send(player, false, Component.translatable("nutecclans.home.cleared"), false);
                } else {
                    // setHome returns the chosen position, which is echoed back in the
                    // confirmation.
                    BlockPos pos = ClaimService.setHome(player);
                    ClanGuiServer.send(player, false, Component.translatable("nutecclans.home.set",
                            pos.getX(), pos.getY(), pos.getZ()), false);
                }
            } catch (ClanActionException e) {
                ClanGuiServer.send(player, false, e.reason(), true);
            }
        }
    }

    /** Apply one land-permission edit; failures are reported via the snackbar. */
    public static void handleLand(ClanGuiRequests.LandEdit request, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            try {
                // Unknown ops fall to the empty default, and a null from byOrdinal for an
                // out-of-range index skips the edit; in both cases no message is sent.
                switch (request.op()) {
                    case ClanGuiRequests.LandEdit.DEFAULT_FLAG -> { var f = LandFlag.byOrdinal(request.index());
                        if (f != null) ClaimService.setLandDefault(player, f, request.value()); }
                    case ClanGuiRequests.LandEdit.ALLY_PERMISSION -> { var p = RankPermission.byOrdinal(request.index());
                        if (p != null) ClaimService.setAllyPermission(player, p, request.value()); }
                    case ClanGuiRequests.LandEdit.CHUNK_FLAG -> { var f = LandFlag.byOrdinal(request.index());
                        if (f != null) ClaimService.setChunkOption(player, request.chunk(), f, request.value()); }
                    // Passing a null flag with false is how a chunk's options are reset.
                    case ClanGuiRequests.LandEdit.CHUNK_RESET -> ClaimService.setChunkOption(player, request.chunk(), null, false);
                    case ClanGuiRequests.LandEdit.ALLY_ENTER -> ClaimService.setAlliesEnter(player, request.value());
                    default -> { }
                }
            } catch (ClanActionException e) {
                ClanGuiServer.send(player, false, e.reason(), true);
            }
        }
    }

    /** Send teammates + allied players in this dimension (when the server flag is on). */
    public static void handlePlayers(ClanGuiRequests.MapPlayersRequest request, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            List<MapPlayersData.Entry> out = new ArrayList<>();
            Optional<Clan> own = ClanSavedData.get(server).primaryClanOf(player.getUUID());
            // Players without a clan, or with the server flag off, still get a message, just with
            // an empty list.
            if (own.isPresent() && ClanConfig.SHOW_PLAYERS_ON_MAP.get()) {
                ClanSavedData groups = ClanSavedData.get(server);
                ResourceKey<Level> dim = player.level().dimension();
                for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                    // The viewer and players in other dimensions are skipped.
                    if (other == player || !other.level().dimension().equals(dim)) continue;
                    Optional<Clan> theirs = groups.primaryClanOf(other.getUUID());
                    if (theirs.isEmpty()) continue;
                    boolean mate = theirs.get().id().equals(own.get().id());
                    // Same clan is matched by id, and other clans are shown only when the viewer's
                    // clan relation to them is ALLY.
                    if (mate || own.get().relationWith(theirs.get().id()) == RelationType.ALLY) {
                        out.add(new MapPlayersData.Entry(other.getUUID(), other.getName().getString(),
                                other.getBlockX(), other.getBlockZ(), theirs.get().color(), mate));
                    }
                    // The check runs after adding, so the list stops at exactly 500 entries.
                    if (out.size() >= 500) break;
                }
            }
            PacketDistributor.sendToPlayer(player, new MapPlayersData(out));
        }
    }

    /** Send one viewer their current window. */
    public static void send(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        Clan own = ClanSavedData.get(server).primaryClanOf(player.getUUID()).orElse(null);
        // The fallback window is not stored, so it follows the player until a request records one.
        Window w = VIEWERS.get(player.getUUID());
        if (w == null) {
            ChunkPos c = player.chunkPosition();
            w = new Window(c.x, c.z, ClanConfig.MAP_RADIUS.get());
        }
        PacketDistributor.sendToPlayer(player, build(server, player, own, w));
    }

    private static ClaimMapData build(MinecraftServer server, ServerPlayer player, Clan own, Window window) {
        ClanSavedData groups = ClanSavedData.get(server);
        ClaimSavedData claims = ClaimSavedData.get(server);
        ResourceKey<Level> dim = player.level().dimension();
        int radius = window.radius();

        Map<UUID, Integer> index = new HashMap<>();
        List<ClaimMapData.Owner> owners = new ArrayList<>();
        List<ClaimMapData.Cell> cells = new ArrayList<>();
        // Scans a (2r+1)² square; for radius 2 that is 25 chunks, and unclaimed chunks add
        // nothing.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                long pos = ChunkPos.asLong(window.x() + dx, window.z() + dz);
                ClaimSavedData.Claim claim = claims.claim(dim, pos);
                if (claim == null) continue;
                UUID owner = claim.owner();
                Integer i = index.get(owner);
                // The first time a claimer appears it gets the next index; for example, claims by
                // A, B, A give owners [A, B] and cell indexes 0, 1, 0.
                if (i == null) {
                    i = owners.size();
                    index.put(owner, i);
                    Optional<Clan> clan = groups.byId(owner);
                    boolean mine = own != null && owner.equals(own.id());
                    boolean serverLand = ClaimSavedData.SERVER_OWNER.equals(owner);
                    // Server land gets a name starting with "@" and orange; a claimer with no clan
                    // record gets "?" and grey.
                    owners.add(new ClaimMapData.Owner(owner,
                            serverLand ? "@nutecclans.territory.server" : clan.map(Clan::name).orElse("?"),
                            serverLand ? 0xFFAA00 : clan.map(Clan::color).orElse(0x888888),
                            own == null ? 0 : own.relationWith(owner).ordinal(), mine));
                }
                // Per-chunk flags are only sent for the viewer's own clan.
                cells.add(new ClaimMapData.Cell(pos, i, (own != null && owner.equals(own.id()))
                        ? claim.flags() : -1));
            }
        }

        UUID viewer = player.getUUID();
        // Viewers without a clan get zero counts, no permissions, an empty home dimension (so
        // hasHome is false), grace -1 and member false, but still see the claims.
        if (own == null) {
            return new ClaimMapData(dim.location().toString(), window.x(), window.z(), radius,
                    ClaimService.dimensionAllowed(dim), 0, 0, false, false, owners, cells,
                    "", 0L, false, -1L, false, SpawnZone.of(server));
        }
        Optional<GlobalPos> home = claims.home(own.id());
        return new ClaimMapData(dim.location().toString(), window.x(), window.z(), radius,
                ClaimService.dimensionAllowed(dim), claims.count(own.id()), ClaimService.limit(own),
                own.hasPermission(viewer, RankPermission.CLAIM),
                own.hasPermission(viewer, RankPermission.UNCLAIM), owners, cells,
                home.map(h -> h.dimension().location().toString()).orElse(""),
                home.map(h -> h.pos().asLong()).orElse(0L),
                own.hasPermission(viewer, RankPermission.SET_HOME),
                claims.graceLeft(own.id()).orElse(-1L),
                true, SpawnZone.of(server));
    }

    /** Radius in chunks of the border scan around the player. */
    public static final int BORDER_RADIUS = 6;

    public static void handleBorder(ClanGuiRequests.BorderRequest request, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            MinecraftServer server = player.level().getServer();
            ClanSavedData groups = ClanSavedData.get(server);
            ClaimSavedData claims = ClaimSavedData.get(server);
            Clan own = groups.primaryClanOf(player.getUUID()).orElse(null);
            ResourceKey<Level> dim = player.level().dimension();
            ChunkPos c = player.chunkPosition();
            Map<UUID, Integer> index = new HashMap<>();
            List<BorderData.Cell> cells = new ArrayList<>();
            // The border scan covers 13 × 13 = 169 chunks around the player's current chunk.
            for (int dx = -BORDER_RADIUS; dx <= BORDER_RADIUS; dx++) {
                for (int dz = -BORDER_RADIUS; dz <= BORDER_RADIUS; dz++) {
                    long pos = ChunkPos.asLong(c.x + dx, c.z + dz);
                    UUID owner = claims.owner(dim, pos);
                    if (owner == null) continue;
                    // index.size() is read before the new key is inserted, so the first claimer
                    // gets 0, the second 1 and so on.
                    int i = index.computeIfAbsent(owner, o -> index.size());
                    int rgb;
                    // Colour priority: own clan colour masked to RGB, then allies in green, then
                    // server land in orange, everything else in red.
                    if (own != null && owner.equals(own.id())) rgb = own.color() & 0xFFFFFF;
                    else if (own != null && own.relationWith(owner) == RelationType.ALLY) rgb = 0x55FF55;
                    else if (ClaimSavedData.SERVER_OWNER.equals(owner)) rgb = 0xFFAA00;
                    else rgb = 0xFF4040;
                    cells.add(new BorderData.Cell(pos, i, rgb));
                }
            }
            PacketDistributor.sendToPlayer(player, new BorderData(dim.location().toString(), cells,
                    SpawnZone.of(server)));
        }
    }

    /** Refresh every viewer who is in {@code dim}. */
    public static void refreshViewers(MinecraftServer server, ResourceKey<Level> dim) {
        // Keys are copied first because entries for offline players are removed while looping.
        for (UUID id : List.copyOf(VIEWERS.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) { VIEWERS.remove(id); continue; }
            // Viewers in other dimensions stay tracked but are not sent anything.
            if (p.level().dimension().equals(dim)) send(p);
        }
    }

    /** Refresh every open viewer. */
    public static void refreshAllViewers(MinecraftServer server) {
        for (UUID id : List.copyOf(VIEWERS.keySet())) {
            ServerPlayer p = server.getPlayerList().getPlayer(id);
            if (p == null) { VIEWERS.remove(id); continue; }
            // Every online tracked viewer is resent its window, whatever dimension they are in.
            send(p);
        }
    }
}
