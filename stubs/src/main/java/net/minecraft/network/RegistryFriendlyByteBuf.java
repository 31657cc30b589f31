// Stand-in for the host's net.minecraft.network.RegistryFriendlyByteBuf: the FriendlyByteBuf payload codecs write to; no registries are needed here.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.core.RegistryAccess;

public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    /**
     * The registry access argument is dropped here; the game's RegistryFriendlyByteBuf stores it
     * and returns it from registryAccess().
     */
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registryAccess) {
        super(source);
    }
}
