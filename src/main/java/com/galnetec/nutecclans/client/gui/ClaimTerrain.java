/*
 * All state is static: a cache of 16x16 ARGB arrays keyed by packed chunk position with their
 * sample time, and one dynamic texture covering (2·radius+1) chunks square around the given centre
 * chunk. A new level, a new radius or a moved centre marks the texture dirty, so compose rebuilds
 * every pixel from the cache; otherwise freshly sampled chunks are written in place and uploaded
 * once. draw blits whatever the last update produced, so nothing appears before update has run.
 * sample turns a loaded chunk into pixels, using surface for each column's colour, height and
 * fluid depth.
 */
package com.galnetec.nutecclans.client.gui;

import com.mojang.blaze3d.platform.NativeImage;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Terrain image for the claim map: samples the client's loaded chunks,
 * caches per-chunk pixel arrays, and composites them into one dynamic
 * texture that is drawn with a single blit. Pixels follow vanilla map
 * colors: surface blocks, height shading, and water depth shading. Only
 * chunks the client has loaded are sampled.
 */
final class ClaimTerrain {
    /**
     * Identifier under which the dynamic texture is registered with the texture manager and drawn
     * by draw.
     */
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("nutecclans", "claim_map");
    /**
     * Cache entries older than this are sampled again.
     */
    private static final long MAX_AGE_MS = 5_000;
    /**
     * Budget of successful samples per update call.
     */
    private static final int CHUNKS_PER_FRAME = 8;

    /**
     * argb holds 256 pixels in row-major order (index z * 16 + x); time is when the entry was
     * stored.
     */
    private record Entry(int[] argb, long time) {
    }

    private static final Long2ObjectOpenHashMap<Entry> CACHE = new Long2ObjectOpenHashMap<>();
    private static ClientLevel cachedLevel;
    private static DynamicTexture texture;
    private static int textureChunks;
    private static boolean dirty;
    private static boolean changed;
    /**
     * MIN_VALUE makes the first call count as a move and so mark the texture dirty.
     */
    private static int lastCx = Integer.MIN_VALUE;
    private static int lastCz = Integer.MIN_VALUE;

    private ClaimTerrain() {
    }

    /**
     * Samples up to {@link #CHUNKS_PER_FRAME} chunks per call, nearest
     * rings first, writing each fresh sample straight into the texture
     * and only re-uploading when something actually changed.
     */
    static void update(ClientLevel level, int cx, int cz, int radius) {
        // Cached pixels belong to the previous level, so they are all discarded.
        if (level != cachedLevel) {
            CACHE.clear();
            cachedLevel = level;
            dirty = true;
        }
        // Chunks per side; for example, radius 3 gives 7 chunks and a 112 x 112 pixel texture.
        int n = radius * 2 + 1;
        if (texture == null || textureChunks != n) {
            // The old texture is released before a new one is registered under the same
            // identifier.
            if (texture != null) {
                Minecraft.getInstance().getTextureManager().release(TEXTURE);
            }
            texture = new DynamicTexture(n * 16, n * 16, true);
            Minecraft.getInstance().getTextureManager().register(TEXTURE, texture);
            textureChunks = n;
            dirty = true;
        }
        if (cx != lastCx || cz != lastCz) {
            lastCx = cx;
            lastCz = cz;
            dirty = true;
            // Prunes entries more than eight chunks beyond the shown area when the cache is large.
            forgetFarChunks(cx, cz, radius + 8);
        }
        long now = System.currentTimeMillis();
        int budget = CHUNKS_PER_FRAME;
        ring:
        for (int ring = 0; ring <= radius; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Visits only the perimeter of each square ring: ring 0 is the centre chunk
                    // and ring 1 the 8 chunks around it.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    // Ends all three loops; the next call starts again at ring 0, where entries
                    // that are still fresh are skipped at no cost.
                    if (budget <= 0) {
                        break ring;
                    }
                    long key = ChunkPos.asLong(cx + dx, cz + dz);
                    Entry e = CACHE.get(key);
                    // Fresh entries are skipped without using the budget.
                    if (e != null && now - e.time() <= MAX_AGE_MS) {
                        continue;
                    }
                    int[] argb = sample(level, cx + dx, cz + dz);
                    if (argb != null) {
                        CACHE.put(key, new Entry(argb, now));
                        // While dirty, the whole texture is rebuilt below
                        // anyway.
                        if (!dirty) {
                            // Grid column and row come from offsetting by radius; dx = -radius
                            // lands in column 0.
                            writeChunk(argb, dx + radius, dz + radius);
                        }
                        // Only successful samples use up the budget.
                        budget--;
                    } else if (e != null) {
                        // Chunk not available: keep the old pixels and
                        // refresh the timestamp so it is retried later.
                        CACHE.put(key, new Entry(e.argb(), now));
                    }
                }
            }
        }
        // compose uploads by itself, so changed is cleared without a second upload.
        if (dirty) {
            compose(cx, cz, radius);
            dirty = false;
            changed = false;
        } else if (changed) {
            texture.upload();
            changed = false;
        }
    }

    private static void writeChunk(int[] argb, int col, int row) {
        NativeImage image = texture.getPixels();
        // Without a pixel buffer there is nothing to write, and changed stays unset.
        if (image == null) {
            return;
        }
        int ox = col * 16;
        int oz = row * 16;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                image.setPixelRGBA(ox + x, oz + z, argb[z * 16 + x]);
            }
        }
        changed = true;
    }

    static void draw(GuiGraphics g, int x, int y, int size) {
        if (texture == null) {
            return;
        }
        int px = textureChunks * 16;
        // Stretches the whole texture, px by px, onto a size by size square.
        g.blit(TEXTURE, x, y, size, size, 0, 0, px, px, px, px);
    }

    private static void compose(int cx, int cz, int radius) {
        NativeImage image = texture.getPixels();
        if (image == null) {
            return;
        }
        for (int dz = -radius; dz <= radius; dz++) {
            for (int dx = -radius; dx <= radius; dx++) {
                Entry e = CACHE.get(ChunkPos.asLong(cx + dx, cz + dz));
                int ox = (dx + radius) * 16;
                int oz = (dz + radius) * 16;
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        // Chunks with no cache entry are written as 0.
                        image.setPixelRGBA(ox + x, oz + z, e == null ? 0 : e.argb()[z * 16 + x]);
                    }
                }
            }
        }
        texture.upload();
    }

    private static void forgetFarChunks(int cx, int cz, int keep) {
        // Pruning starts only once the cache holds at least 4096 entries.
        if (CACHE.size() < 4096) {
            return;
        }
        // Removes entries whose Chebyshev distance from the centre exceeds keep.
        CACHE.long2ObjectEntrySet().removeIf(e -> Math.max(Math.abs(ChunkPos.getX(e.getLongKey()) - cx),
                Math.abs(ChunkPos.getZ(e.getLongKey()) - cz)) > keep);
    }

    /**
     * Walks down from the WORLD_SURFACE heightmap to the first block with
     * a map color at {@code (wx, wz)}. Writes its Y to {@code out[0]} and,
     * when that block holds a fluid, the number of blocks walked below it
     * (capped at 64) to {@code out[1]}.
     */
    private static MapColor surface(LevelChunk chunk, ClientLevel level, int wx, int wz, BlockPos.MutableBlockPos pos, int[] out) {
        int minY = level.getMinBuildHeight();
        // One above the heightmap value because the loop decrements before its first read.
        int y = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, wx & 15, wz & 15) + 1;
        // At or near the bottom of the world there is no surface to read, so NONE is returned with
        // zero depth.
        if (y <= minY + 1) {
            out[0] = minY;
            out[1] = 0;
            return MapColor.NONE;
        }
        MapColor color;
        BlockState state;
        do {
            y--;
            pos.set(wx, y, wz);
            state = chunk.getBlockState(pos);
            color = state.getMapColor(level, pos);
        } while (color == MapColor.NONE && y > minY);
        int depth = 0;
        // Depth counts each block checked below the surface, including the first non-fluid one:
        // water at 62, 61 and 60 over stone at 59 gives 3.
        if (!state.getFluidState().isEmpty()) {
            for (int d = y - 1; ; d--) {
                BlockState below = chunk.getBlockState(pos.set(wx, d, wz));
                depth++;
                if (d - 1 <= minY || below.getFluidState().isEmpty() || depth >= 64) {
                    break;
                }
            }
        }
        out[0] = y;
        out[1] = depth;
        return color;
    }

    private static int[] sample(ClientLevel level, int cx, int cz) {
        // Passing false means the chunk is never loaded or generated here; a missing or empty
        // chunk returns null, and update keeps the old pixels.
        LevelChunk chunk = level.getChunkSource().getChunk(cx, cz, ChunkStatus.FULL, false);
        if (chunk == null || chunk.isEmpty()) {
            return null;
        }
        // The northern neighbour supplies the height before the first row so slopes are continuous
        // across the chunk border.
        LevelChunk north = level.getChunkSource().getChunk(cx, cz - 1, ChunkStatus.FULL, false);
        int[] argb = new int[256];
        int[] out = new int[2];
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            int wx = (cx << 4) + x;
            // Height of the northern neighbor (z - 1), used for slope shading
            if (north != null && !north.isEmpty()) {
                surface(north, level, wx, (cz << 4) - 1, pos, out);
            } else {
                // Without a loaded north chunk the first row's own height is used, so that row's
                // shading depends only on the dither term.
                surface(chunk, level, wx, cz << 4, pos, out);
            }
            int prev = out[0];
            for (int z = 0; z < 16; z++) {
                int wz = (cz << 4) + z;
                MapColor color = surface(chunk, level, wx, wz, pos, out);
                int height = out[0];
                int depth = out[1];
                // Alternates 0 and 1 in a checkerboard to break up flat bands.
                int dither = (wx + wz) & 1;
                MapColor.Brightness brightness;
                if (color == MapColor.WATER) {
                    // Water brightness depends on depth: depth 1 with dither 0 gives 0.1 (HIGH),
                    // depth 3 with dither 1 gives 0.5 (NORMAL), and depth 9 gives over 0.9 (LOW).
                    double d = depth * 0.1D + dither * 0.2D;
                    brightness = d < 0.5D ? MapColor.Brightness.HIGH
                            : (d > 0.9D ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL);
                } else {
                    // Land brightness follows slope against the block to the north: a one-block
                    // rise with dither 1 gives 0.8 + 0.2 = 1.0 (HIGH), while flat ground gives
                    // ±0.2 (NORMAL).
                    double d = (height - prev) * 4.0D / 5.0D + (dither - 0.5D) * 0.4D;
                    brightness = d > 0.6D ? MapColor.Brightness.HIGH
                            : (d < -0.6D ? MapColor.Brightness.LOW : MapColor.Brightness.NORMAL);
                }
                prev = height;
                // Columns with no map colour get a fixed colour constant instead of a computed map
                // colour.
                argb[z * 16 + x] = color == MapColor.NONE
                        ? 0xFF101010
                        : color.calculateRGBColor(brightness);
            }
        }
        return argb;
    }
}
