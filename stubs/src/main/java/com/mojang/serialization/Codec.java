// Stand-in for the host's com.mojang.serialization.Codec: turns values into a DynamicOps format and back.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

/**
 * In this stub decode gives the value alone and encode takes no prefix, unlike DataFixerUpper,
 * whose decode gives a Pair of value and remaining input and whose encode builds onto a given
 * prefix.
 */
public interface Codec<A> {
    <T> DataResult<A> decode(DynamicOps<T> ops, T input);

    <T> DataResult<T> encode(A value, DynamicOps<T> ops);

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input);
    }

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        return encode(value, ops);
    }

    static <A> Codec<A> of(Enc<A> encoder, Dec<A> decoder) {
        return new Codec<>() {
            @Override
            public <T> DataResult<A> decode(DynamicOps<T> ops, T input) {
                return decoder.decode(ops, input);
            }

            @Override
            public <T> DataResult<T> encode(A value, DynamicOps<T> ops) {
                if (value == null) return DataResult.error(() -> "Cannot encode null");
                return encoder.encode(value, ops);
            }
        };
    }

    /** Stand-in helper: the encoding half of {@link #of}. */
    interface Enc<A> {
        <T> DataResult<T> encode(A value, DynamicOps<T> ops);
    }

    /** Stand-in helper: the decoding half of {@link #of}. */
    interface Dec<A> {
        <T> DataResult<A> decode(DynamicOps<T> ops, T input);
    }

    Codec<String> STRING = of(new Enc<>() {
        public <T> DataResult<T> encode(String v, DynamicOps<T> ops) { return DataResult.success(ops.createString(v)); }
    }, new Dec<>() {
        public <T> DataResult<String> decode(DynamicOps<T> ops, T in) { return ops.getStringValue(in); }
    });
    Codec<Integer> INT = of(new Enc<>() {
        public <T> DataResult<T> encode(Integer v, DynamicOps<T> ops) { return DataResult.success(ops.createInt(v)); }
    }, new Dec<>() {
        public <T> DataResult<Integer> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::intValue); }
    });
    Codec<Long> LONG = of(new Enc<>() {
        public <T> DataResult<T> encode(Long v, DynamicOps<T> ops) { return DataResult.success(ops.createLong(v)); }
    }, new Dec<>() {
        public <T> DataResult<Long> decode(DynamicOps<T> ops, T in) { return ops.getNumberValue(in).map(Number::longValue); }
    });
    Codec<Boolean> BOOL = of(new Enc<>() {
        public <T> DataResult<T> encode(Boolean v, DynamicOps<T> ops) { return DataResult.success(ops.createBoolean(v)); }
    }, new Dec<>() {
        public <T> DataResult<Boolean> decode(DynamicOps<T> ops, T in) { return ops.getBooleanValue(in); }
    });

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return comapFlatMap(a -> DataResult.success(to.apply(a)), from);
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        Codec<A> self = this;
        return of(new Enc<>() {
            public <T> DataResult<T> encode(S v, DynamicOps<T> ops) { return self.encode(from.apply(v), ops); }
        }, new Dec<>() {
            @SuppressWarnings("unchecked")
            public <T> DataResult<S> decode(DynamicOps<T> ops, T in) {
                return self.decode(ops, in).flatMap(a -> (DataResult<S>) to.apply(a));
            }
        });
    }

    /** Lists of this codec's values; a bad element is an error whose partial result keeps the good ones. */
    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return of(new Enc<>() {
            public <T> DataResult<T> encode(List<A> list, DynamicOps<T> ops) {
                List<T> out = new ArrayList<>();
                for (A a : list) {
                    DataResult<T> r = self.encode(a, ops);
                    if (r.isError()) return DataResult.error(() -> r.errorMessage().orElse(""));
                    out.add(r.getOrThrow());
                }
                return DataResult.success(ops.createList(out));
            }
        }, new Dec<>() {
            public <T> DataResult<List<A>> decode(DynamicOps<T> ops, T in) {
                return ops.getList(in).flatMap(items -> {
                    List<A> out = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (T item : items) {
                        DataResult<A> r = self.decode(ops, item);
                        r.errorMessage().ifPresent(errors::add);
                        r.partialResult().ifPresent(out::add);
                    }
                    List<A> result = List.copyOf(out);
                    return errors.isEmpty() ? DataResult.success(result)
                            : DataResult.error(() -> String.join("; ", errors), result);
                });
            }
        });
    }

    default MapCodec<A> fieldOf(String name) {
        return MapCodec.field(name, this, false, null);
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return MapCodec.field(name, this, true, null).xmap(Optional::ofNullable, o -> o.orElse(null));
    }

    /** The field, or {@code fallback} when it is absent; a value equal to the fallback is not written. */
    default MapCodec<A> optionalFieldOf(String name, A fallback) {
        return MapCodec.field(name, this, true, fallback);
    }
}
