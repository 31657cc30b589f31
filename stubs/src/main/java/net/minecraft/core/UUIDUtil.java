// Stand-in for the host's net.minecraft.core.UUIDUtil: UUID codecs (four ints in tags, two longs on the wire).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import io.netty.buffer.ByteBuf;
import java.util.UUID;
import java.util.stream.IntStream;
import net.minecraft.network.codec.StreamCodec;

public final class UUIDUtil {
    private UUIDUtil() {}

    public static final Codec<UUID> CODEC = Codec.of(new Codec.Enc<>() {
        public <T> DataResult<T> encode(UUID id, com.mojang.serialization.DynamicOps<T> ops) {
            return DataResult.success(ops.createIntList(IntStream.of(uuidToIntArray(id))));
        }
    }, new Codec.Dec<>() {
        public <T> DataResult<UUID> decode(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getIntStream(input).flatMap(s -> {
                int[] a = s.toArray();
                return a.length == 4 ? DataResult.success(uuidFromIntArray(a))
                        : DataResult.error(() -> "UUID needs 4 ints, got " + a.length);
            });
        }
    });

    public static final StreamCodec<ByteBuf, UUID> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> buf.writeLong(id.getMostSignificantBits()).writeLong(id.getLeastSignificantBits()),
            buf -> new UUID(buf.readLong(), buf.readLong()));

    public static int[] uuidToIntArray(UUID id) {
        long most = id.getMostSignificantBits();
        long least = id.getLeastSignificantBits();
        return new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least};
    }

    public static UUID uuidFromIntArray(int[] a) {
        return new UUID((long) a[0] << 32 | (a[1] & 0xFFFFFFFFL), (long) a[2] << 32 | (a[3] & 0xFFFFFFFFL));
    }
}
