// Stand-in for the host's net.minecraft.network.FriendlyByteBuf: wraps a ByteBuf (same bytes, same indices) and adds var-int, string and UUID helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;
import java.util.UUID;
import net.minecraft.core.UUIDUtil;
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

    public FriendlyByteBuf writeVarLong(long value) {
        ByteBufCodecs.writeVarLong(this, value);
        return this;
    }

    public long readVarLong() {
        return ByteBufCodecs.readVarLong(this);
    }

    public FriendlyByteBuf writeUtf(String value) {
        ByteBufCodecs.STRING_UTF8.encode(this, value);
        return this;
    }

    public String readUtf() {
        return ByteBufCodecs.STRING_UTF8.decode(this);
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        UUIDUtil.STREAM_CODEC.encode(this, id);
        return this;
    }

    public UUID readUUID() {
        return UUIDUtil.STREAM_CODEC.decode(this);
    }
}
