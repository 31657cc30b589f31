// Stand-in for the host's com.mojang.serialization.codecs.RecordCodecBuilder: a field (map codec plus getter), and record codecs built from 2 to 7, or 16, fields.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function3;
import com.mojang.datafixers.util.Function4;
import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.datafixers.util.Function7;
import com.mojang.datafixers.util.Function16;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

@SuppressWarnings("unchecked")
public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        return mapCodec(builder).codec();
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> built = builder.apply(new Instance<>());
        return built.codec;
    }

    /**
     * Only 2 to 7 or 16 fields can be grouped in this stub, unlike DataFixerUpper, whose
     * Instance.group takes any count from 1 to 16.
     */
    public static final class Instance<O> {
        public <T1, T2> P2<O, T1, T2> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) { return new P2<>(List.of(f1, f2)); }
        public <T1, T2, T3> P3<O, T1, T2, T3> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3) { return new P3<>(List.of(f1, f2, f3)); }
        public <T1, T2, T3, T4> P4<O, T1, T2, T3, T4> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4) { return new P4<>(List.of(f1, f2, f3, f4)); }
        public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5) { return new P5<>(List.of(f1, f2, f3, f4, f5)); }
        public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) { return new P6<>(List.of(f1, f2, f3, f4, f5, f6)); }
        public <T1, T2, T3, T4, T5, T6, T7> P7<O, T1, T2, T3, T4, T5, T6, T7> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7) { return new P7<>(List.of(f1, f2, f3, f4, f5, f6, f7)); }
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> group(RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3, RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6, RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9, RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12, RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14, RecordCodecBuilder<O, T15> f15, RecordCodecBuilder<O, T16> f16) { return new P16<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15, f16)); }
    }

    /** The fields of a record, combined by its constructor. */
    abstract static class Product<O> {
        private final List<RecordCodecBuilder<O, ?>> fields;

        Product(List<RecordCodecBuilder<O, ?>> fields) {
            this.fields = fields;
        }

        RecordCodecBuilder<O, O> build(Function<Object[], O> ctor) {
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<O>() {
                @Override
                public <T> DataResult<O> decode(DynamicOps<T> ops, Map<String, T> map) {
                    Object[] args = new Object[fields.size()];
                    List<String> errors = new ArrayList<>();
                    boolean complete = true;
                    for (int i = 0; i < args.length; i++) {
                        DataResult<?> r = fields.get(i).codec.decode(ops, map);
                        if (r.isSuccess()) {
                            args[i] = r.getOrThrow();
                        } else {
                            errors.add(r.errorMessage().orElse(""));
                            complete &= r.partialResult().isPresent();
                            args[i] = r.partialResult().orElse(null);
                        }
                    }
                    if (errors.isEmpty() || complete) {
                        O value;
                        // A constructor that throws becomes an error result in this stub, unlike
                        // DataFixerUpper, where the exception is not caught and leaves the decode
                        // call.
                        try {
                            value = ctor.apply(args);
                        } catch (RuntimeException e) {
                            return DataResult.error(() -> "Could not build record: " + e);
                        }
                        return errors.isEmpty() ? DataResult.success(value) : DataResult.error(() -> String.join("; ", errors), value);
                    }
                    return DataResult.error(() -> String.join("; ", errors));
                }

                @Override
                public <T> DataResult<Map<String, T>> encode(O value, DynamicOps<T> ops, Map<String, T> out) {
                    for (RecordCodecBuilder<O, ?> f : fields) {
                        DataResult<Map<String, T>> r = f.encodeField(value, ops, out);
                        // Encoding stops at the first field that fails in this stub, so later
                        // fields' errors go unreported, unlike DataFixerUpper, whose record
                        // encoder goes on and joins every field's error.
                        if (r.isError()) return r;
                    }
                    return DataResult.success(out);
                }
            });
        }
    }

    private <T> DataResult<Map<String, T>> encodeField(O value, DynamicOps<T> ops, Map<String, T> out) {
        return codec.encode(getter.apply(value), ops, out);
    }

    public static final class P2<O, T1, T2> extends Product<O> {
        P2(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, BiFunction<T1, T2, O> f) { return build(a -> f.apply((T1) a[0], (T2) a[1])); }
    }
    public static final class P3<O, T1, T2, T3> extends Product<O> {
        P3(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function3<T1, T2, T3, O> f) { return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2])); }
    }
    public static final class P4<O, T1, T2, T3, T4> extends Product<O> {
        P4(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function4<T1, T2, T3, T4, O> f) { return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3])); }
    }
    public static final class P5<O, T1, T2, T3, T4, T5> extends Product<O> {
        P5(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function5<T1, T2, T3, T4, T5, O> f) { return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4])); }
    }
    public static final class P6<O, T1, T2, T3, T4, T5, T6> extends Product<O> {
        P6(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function6<T1, T2, T3, T4, T5, T6, O> f) { return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5])); }
    }
    public static final class P7<O, T1, T2, T3, T4, T5, T6, T7> extends Product<O> {
        P7(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function7<T1, T2, T3, T4, T5, T6, T7, O> f) { return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6])); }
    }
    public static final class P16<O, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16> extends Product<O> {
        P16(List<RecordCodecBuilder<O, ?>> f) { super(f); }
        public RecordCodecBuilder<O, O> apply(Instance<O> i, Function16<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, T16, O> f) { return build(a -> f.apply((T1) a[0], (T2) a[1], (T3) a[2], (T4) a[3], (T5) a[4], (T6) a[5], (T7) a[6], (T8) a[7], (T9) a[8], (T10) a[9], (T11) a[10], (T12) a[11], (T13) a[12], (T14) a[13], (T15) a[14], (T16) a[15])); }
    }
}
