// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentType: a kind of data attached to a holder, with its default and optional codec.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    final Supplier<T> defaultValue;
    final Codec<T> codec;
    final Predicate<? super T> shouldSerialize;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.codec = builder.codec;
        this.shouldSerialize = builder.shouldSerialize;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) { return new Builder<>(defaultValueSupplier); }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;
        private Codec<T> codec;
        private Predicate<? super T> shouldSerialize = v -> true;

        private Builder(Supplier<T> defaultValue) { this.defaultValue = defaultValue; }

        /** Saved with its holder through the codec, whenever the predicate holds for the value. */
        public Builder<T> serialize(Codec<T> codec, Predicate<? super T> shouldSerialize) {
            this.codec = codec;
            this.shouldSerialize = shouldSerialize;
            return this;
        }

        public AttachmentType<T> build() { return new AttachmentType<>(this); }
    }
}
