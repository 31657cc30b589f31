// Stand-in for the host's net.minecraft.world.level.ChunkPos: a chunk column position, packed to a long (x low, z high).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public class ChunkPos {
    public final int x;
    public final int z;

    public ChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public ChunkPos(BlockPos pos) { this(pos.getX() >> 4, pos.getZ() >> 4); }

    public ChunkPos(long packed) { this(getX(packed), getZ(packed)); }

    public static long asLong(int x, int z) { return (x & 0xFFFFFFFFL) | ((z & 0xFFFFFFFFL) << 32); }

    public static int getX(long packed) { return (int) (packed & 0xFFFFFFFFL); }

    public static int getZ(long packed) { return (int) (packed >>> 32); }

    public long toLong() { return asLong(x, z); }

    public int getMinBlockX() { return x << 4; }
    public int getMinBlockZ() { return z << 4; }

    /** Chunks apart along the farther axis. */
    public int getChessboardDistance(int x, int z) { return Math.max(Math.abs(this.x - x), Math.abs(this.z - z)); }

    @Override
    public boolean equals(Object o) { return o instanceof ChunkPos c && c.x == x && c.z == z; }

    /**
     * Hashes the packed long here; the game mixes x and z with its own formula, so hash values
     * differ.
     */
    @Override
    public int hashCode() { return Long.hashCode(toLong()); }

    @Override
    public String toString() { return "[" + x + ", " + z + "]"; }
}
