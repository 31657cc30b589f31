// Stand-in for the host's net.minecraft.world.level.chunk.status.ChunkStatus: a chunk's generation stage; every stand-in chunk is FULL.
package net.minecraft.world.level.chunk.status;

public final class ChunkStatus {
    /**
     * Only FULL exists here; Minecraft's ChunkStatus also has the earlier generation stages, each
     * linked to its parent.
     */
    public static final ChunkStatus FULL = new ChunkStatus("full");

    private final String name;

    private ChunkStatus(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
