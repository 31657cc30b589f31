// Stand-in for the host's net.minecraft.world.level.chunk.ChunkSource: hands out a level's chunks, made on demand when asked to load.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) { this.level = level; }

    /** The chunk; with {@code load} false only one that already exists (else null). */
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        // The status is ignored; the game returns the chunk at that status.
        return load ? level.getChunk(x, z) : level.getChunkIfExists(x, z);
    }
}
