/*
 * Turns server replies listing claimed chunks into world-space border segments and draws them as
 * translucent curtains with rungs. While enabled, onTick sends a BorderRequest every 40 client
 * ticks or on entering another chunk. handle receives the BorderData reply, builds Edge records
 * and publishes them through the volatile edges field, which onRenderLevel reads once per frame.
 * Disabling empties the list at once, and handle ignores replies that arrive while disabled.
 */
package com.galnetec.nutecclans.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.galnetec.nutecclans.network.BorderData;
import com.galnetec.nutecclans.network.ClaimMapServer;
import com.galnetec.nutecclans.network.ClanGuiRequests;
import com.galnetec.nutecclans.network.SpawnZone;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client side of "show claimed borders": asks the server for the owned cells around the player
 * every two seconds (or when crossing a chunk) while enabled, and renders lines along each owned
 * cell's edges that face ground of another owner, colored per cell.
 */
public final class ClientBorders {

    private ClientBorders() {
    }

    /**
     * One horizontal segment from (x1, z1) to (x2, z2) in block coordinates with a 24-bit RGB
     * color; the height is added only at render time.
     */
    private record Edge(float x1, float z1, float x2, float z2, int rgb) {
    }

    private static boolean enabled;
    public static boolean enabled() {
        return enabled;
    }
    /**
     * Turning on requests data immediately instead of waiting for the next tick trigger; turning
     * off drops the edges so the next frame draws nothing.
     */
    public static void setEnabled(boolean on) {
        enabled = on;
        if (on) request();
        else edges = List.of();
    }

    /**
     * Always replaced with a whole immutable list, never mutated in place, so a reader holding one
     * reference sees a complete set.
     */
    private static volatile List<Edge> edges = List.of();
    private static int ticks;
    private static long lastChunk = Long.MIN_VALUE;

    private static void request() {
        // Sending needs an active connection; without one the request is simply dropped.
        if (Minecraft.getInstance().getConnection() != null) {
            PacketDistributor.sendToServer(new ClanGuiRequests.BorderRequest());
        }
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!enabled || player == null) return;
        long chunk = player.chunkPosition().toLong();
        // Standing still, ticks climbs 1..40 and the 40th tick sends a request, about every two
        // seconds at 20 ticks per second; stepping into a new chunk sends at once and restarts the
        // count.
        if (++ticks >= 40 || chunk != lastChunk) {
            ticks = 0;
            lastChunk = chunk;
            request();
        }
    }

    /**
     * Replies for a dimension other than the player's current one are dropped, so borders from
     * before a dimension change are not drawn in the new one.
     */
    public static void handle(BorderData data, IPayloadContext context) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (!enabled || player == null
                || !player.level().dimension().location().toString().equals(data.dimension())) return;

        // Maps packed chunk position to owner id; the default of -1 makes any chunk missing from
        // the reply count as a different owner, so the edge facing it is drawn.
        Long2IntOpenHashMap owners = new Long2IntOpenHashMap();
        owners.defaultReturnValue(-1);
        for (BorderData.Cell c : data.cells()) owners.put(c.pos(), c.owner());

        // Each line sits 0.02 blocks inside its own cell so two owners' borders on a shared edge
        // lie side by side instead of overlapping.
        float in = 0.02f; // just inside the cell
        List<Edge> out = new ArrayList<>();
        for (BorderData.Cell c : data.cells()) {
            // Example: cell x=2, z=-1 spans blocks 32..48 and -16..0, giving x0=32.02, x1=47.98,
            // z0=-15.98, z1=-0.02.
            int x = ChunkPos.getX(c.pos()), z = ChunkPos.getZ(c.pos());
            float x0 = (x << 4) + in, x1 = (x << 4) + 16 - in;
            float z0 = (z << 4) + in, z1 = (z << 4) + 16 - in;
            // A side gets an edge only when the neighbouring cell has another owner or is absent,
            // so adjacent cells of one owner show no line between them.
            if (owners.get(ChunkPos.asLong(x, z - 1)) != c.owner()) out.add(new Edge(x0, z0, x1, z0, c.rgb()));
            if (owners.get(ChunkPos.asLong(x, z + 1)) != c.owner()) out.add(new Edge(x0, z1, x1, z1, c.rgb()));
            if (owners.get(ChunkPos.asLong(x - 1, z)) != c.owner()) out.add(new Edge(x0, z0, x0, z1, c.rgb()));
            if (owners.get(ChunkPos.asLong(x + 1, z)) != c.owner()) out.add(new Edge(x1, z0, x1, z1, c.rgb()));
        }

        // The spawn zone, drawn locally (not part of any clan's claims): red outlines
        // of the zone's edges within a few chunks around the player.
        var zone = data.spawnZone();
        // The zone is outlined only with a positive radius and only when it lies in the reply's
        // dimension.
        if (zone.radius() > 0 && zone.dimension().equals(data.dimension())) {
            ChunkPos at = player.chunkPosition();
            // Scans a (2r+1) by (2r+1) square of chunks around the player and keeps only those the
            // zone covers.
            int r = ClaimMapServer.BORDER_RADIUS;
            for (int dx = -r; dx <= r; dx++)
                for (int dz = -r; dz <= r; dz++) {
                    int x = at.x + dx, z = at.z + dz;
                    if (!zone.covers(data.dimension(), x, z)) continue;
                    // The doubled 0.04 inset puts the red zone lines just inside any clan border
                    // drawn on the same edge.
                    float x0 = (x << 4) + in * 2, x1 = (x << 4) + 16 - in * 2;
                    float z0 = (z << 4) + in * 2, z1 = (z << 4) + 16 - in * 2;
                    int rgb = 0xFF2020;
                    if (!zone.covers(data.dimension(), x, z - 1)) out.add(new Edge(x0, z0, x1, z0, rgb));
                    if (!zone.covers(data.dimension(), x, z + 1)) out.add(new Edge(x0, z1, x1, z1, rgb));
                    if (!zone.covers(data.dimension(), x - 1, z)) out.add(new Edge(x0, z0, x0, z1, rgb));
                    if (!zone.covers(data.dimension(), x + 1, z)) out.add(new Edge(x1, z0, x1, z1, rgb));
                }
        }
        edges = List.copyOf(out);
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Only the after-particles stage draws; every other stage of the event returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // The volatile field is read once so the whole frame uses one list even if handle swaps it
        // meanwhile.
        List<Edge> list = edges;
        ClientLevel level = Minecraft.getInstance().level;
        if (!enabled || list.isEmpty() || level == null) return;

        Vec3 cam = event.getCamera().getPosition();
        float minY = level.getMinBuildHeight(), maxY = level.getMaxBuildHeight();
        float camY = (float) cam.y;

        // A fresh PoseStack adds no translation, so vertices go in exactly as computed relative to
        // the camera.
        PoseStack pose = new PoseStack();
        PoseStack.Pose p = pose.last();
        MultiBufferSource.BufferSource buffers = Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.debugQuads());
        for (Edge e : list) {
            // Subtracting the camera in double before narrowing to float keeps precision at large
            // world coordinates.
            float ax = (float) (e.x1() - cam.x), az = (float) (e.z1() - cam.z);
            float bx = (float) (e.x2() - cam.x), bz = (float) (e.z2() - cam.z);
            // faint full-height curtain
            quad(vc, p, ax, az, bx, bz, minY - camY, maxY - camY, 0x30000000 | e.rgb());
            // bright horizontal rungs every 4 blocks near the camera, fading with distance
            int from = (int) Math.floor((camY - 24) / 4) * 4;
            // Rungs sit at multiples of 4 within 24 blocks of camera height; camY=70 gives
            // from=floor(46/4)*4=44 and rungs at 44, 48, ..., 92.
            for (int y = from; y <= camY + 24; y += 4) {
                if (y < minY || y > maxY) continue;
                float dist = Math.abs(y - camY) / 24f;
                // Alpha falls linearly from 0x90 at camera height to 0 at 24 blocks; y=48 with
                // camY=70 gives dist 22/24 and alpha 12, and rungs with alpha 8 or less are
                // skipped.
                int alpha = (int) (0x90 * (1 - dist));
                if (alpha <= 8) continue;
                quad(vc, p, ax, az, bx, bz, y - camY, y - camY + 0.08f, (alpha << 24) | e.rgb());
            }
        }
        // Flushes the debug-quad batch immediately so the quads are drawn within this stage.
        buffers.endBatch(RenderType.debugQuads());
    }

    /**
     * Emits one vertical quad between the two segment ends, from y0 to y1, with its four vertices
     * in order around the rectangle.
     */
    private static void quad(VertexConsumer vc, PoseStack.Pose p, float ax, float az, float bx, float bz, float y0, float y1, int argb) {
        vc.addVertex(p, ax, y0, az).setColor(argb);
        vc.addVertex(p, bx, y0, bz).setColor(argb);
        vc.addVertex(p, bx, y1, bz).setColor(argb);
        vc.addVertex(p, ax, y1, az).setColor(argb);
    }
}
