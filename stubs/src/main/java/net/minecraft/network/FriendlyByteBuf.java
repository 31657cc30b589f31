// Stand-in for the host's net.minecraft.network.FriendlyByteBuf: wraps a ByteBuf (same bytes, same indices) and adds var-int helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;

public class FriendlyByteBuf extends WrappedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public FriendlyByteBuf writeVarInt(int value) {
        ByteBufCodecs.writeVarInt(this, value);
        return this;
    }

    public int readVarInt() {
        return ByteBufCodecs.readVarInt(this);
    }
}
