// Stand-in for the host's net.minecraft.network.codec.ByteBufCodecs: stream codecs for booleans, ints, var-ints, var-longs, strings and lists.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    /** Strings of at most {@code maxChars} characters, as a var-int byte count and UTF-8 bytes. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxChars) {
        return StreamCodec.of((buf, s) -> {
            // Failures throw IllegalArgumentException here; the game's string and list codecs
            // throw Netty's EncoderException or DecoderException.
            if (s.length() > maxChars) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxChars + ")");
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int len = readVarInt(buf);
            if (len < 0 || len > maxChars * 3 || len > buf.readableBytes()) {
                throw new IllegalArgumentException("Bad string length " + len);
            }
            String s = buf.readCharSequence(len, StandardCharsets.UTF_8).toString();
            if (s.length() > maxChars) throw new IllegalArgumentException("String too long (" + s.length() + " > " + maxChars + ")");
            return s;
        });
    }

    /** Lists of at most {@code maxSize} elements, as a var-int count and the elements. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, list) -> {
            if (list.size() > maxSize) throw new IllegalArgumentException("List too long (" + list.size() + " > " + maxSize + ")");
            writeVarInt(buf, list.size());
            for (V v : list) element.encode(buf, v);
        }, buf -> {
            int n = readVarInt(buf);
            if (n < 0 || n > maxSize) throw new IllegalArgumentException("List too long (" + n + " > " + maxSize + ")");
            List<V> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(element.decode(buf));
            return list;
        });
    }

    static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalArgumentException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalArgumentException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }
}
