// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel: the client's copy of a dimension, a plain Level of its own.
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }
}
