// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a dimension, whose chunks and players are the ones the server's level holds (as if sent to the client).
package net.minecraft.client.multiplayer;

import java.util.List;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkSource;

public class ClientLevel extends Level {
    private final Level shown;

    public ClientLevel(Level shown) {
        super(shown.dimension(), true);
        this.shown = shown;
    }

    @Override
    public ChunkSource getChunkSource() {
        return shown.getChunkSource();
    }

    @Override
    public List<? extends Player> players() {
        return shown.players();
    }
}
