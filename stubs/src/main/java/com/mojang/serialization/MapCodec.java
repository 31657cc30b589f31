// Stand-in for the host's com.mojang.serialization.MapCodec: a codec over named fields of a map value.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * Fields are read from and written to a plain Map of String keys in this stub, unlike
 * DataFixerUpper, whose MapCodec reads a MapLike and writes through a RecordBuilder.
 */
public abstract class MapCodec<A> {
    /** Reads this codec's fields from the entries of a map value. */
    public abstract <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map);

    /** Writes this codec's fields into {@code out}. */
    public abstract <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out);

    /** One field; when optional, an absent field decodes as {@code fallback} and the fallback is not written. */
    static <A> MapCodec<A> field(String name, Codec<A> codec, boolean optional, A fallback) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, Map<String, T> map) {
                T raw = map.get(name);
                if (raw == null) {
                    return optional ? DataResult.success(fallback) : DataResult.error(() -> "No key " + name + " in " + map.keySet());
                }
                DataResult<A> r = codec.decode(ops, raw);
                return r.isSuccess() ? r : DataResult.error(() -> name + ": " + r.errorMessage().orElse(""), r.partialResult().orElse(null));
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(A value, DynamicOps<T> ops, Map<String, T> out) {
                if (optional && (value == null || Objects.equals(value, fallback))) return DataResult.success(out);
                return codec.encode(value, ops).map(t -> {
                    out.put(name, t);
                    return out;
                });
            }
        };
    }

    public <S> MapCodec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        MapCodec<A> self = this;
        return new MapCodec<>() {
            @Override
            public <T> DataResult<S> decode(DynamicOps<T> ops, Map<String, T> map) {
                return self.decode(ops, map).map(to);
            }

            @Override
            public <T> DataResult<Map<String, T>> encode(S value, DynamicOps<T> ops, Map<String, T> out) {
                return self.encode(from.apply(value), ops, out);
            }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }

    /** This codec as a codec of whole map values. */
    public Codec<A> codec() {
        MapCodec<A> self = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return ops.getMap(input).flatMap(map -> self.decode(ops, map));
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops) {
                return self.encode(value, ops, new LinkedHashMap<>()).map(ops::createMap);
            }
        };
    }
}
