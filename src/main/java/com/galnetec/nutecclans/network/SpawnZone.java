package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.config.ClanConfig;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

/**
 * The configured spawn-protection zone: a flat (x, z) circle around the
 * overworld spawn. A radius of 0 ({@link #NONE}) means the zone is disabled.
 */
public record SpawnZone(String dimension, int x, int z, int radius) {

    public static final SpawnZone NONE = new SpawnZone("", 0, 0, 0);

    /** The current spawn zone, or {@link #NONE} when protection is off. */
    public static SpawnZone of(MinecraftServer server) {
        int radius = ClanConfig.SPAWN_PROTECTION_RADIUS.get();
        // A zero or negative configured radius disables protection.
        if (radius <= 0) return NONE;
        BlockPos spawn = server.overworld().getSharedSpawnPos();
        // The dimension is kept as its id string, so covers can compare it with the id string it
        // is given.
        return new SpawnZone(Level.OVERWORLD.location().toString(),
                spawn.getX(), spawn.getZ(), radius);
    }

    /**
     * True if any part of the chunk falls inside the protection circle —
     * clamp the centre to the chunk's 16x16 area and compare the nearest
     * point against the radius.
     */
    public boolean covers(String dim, int chunkX, int chunkZ) {
        if (radius <= 0 || !dimension.equals(dim)) return false;
        // Chunk to its lowest block: chunk 2 covers blocks 32..47, chunk -1 covers -16..-1. The
        // shift keeps negatives correct where division would not.
        int minX = chunkX << 4;
        int minZ = chunkZ << 4;
        // Clamp the centre into the chunk. With spawn x=100 and chunk 2, cx=47 and dx=-53.
        int cx = Math.max(minX, Math.min(minX + 15, x));
        int cz = Math.max(minZ, Math.min(minZ + 15, z));
        // Squares are taken in long so that large coordinates or radii do not overflow int.
        long dx = cx - x;
        long dz = cz - z;
        // The comparison is strict, so a chunk whose nearest point lies exactly at the radius is
        // outside.
        return dx * dx + dz * dz < (long) radius * radius;
    }

    /**
     * Field order must match read. The radius is sent as a VarInt and the coordinates as fixed
     * ints.
     */
    void write(ByteBuf buf) {
        ByteBufCodecs.STRING_UTF8.encode(buf, dimension);
        buf.writeInt(x);
        buf.writeInt(z);
        ByteBufCodecs.VAR_INT.encode(buf, radius);
    }

    static SpawnZone read(ByteBuf buf) {
        return new SpawnZone(ByteBufCodecs.STRING_UTF8.decode(buf),
                buf.readInt(), buf.readInt(), ByteBufCodecs.VAR_INT.decode(buf));
    }
}
