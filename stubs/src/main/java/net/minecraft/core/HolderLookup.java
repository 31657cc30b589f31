// Stand-in for the host's net.minecraft.core.HolderLookup: registry lookups; here only the serialization context is used.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;

public interface HolderLookup<T> {
    interface Provider {
        /** The ops codecs use with these registries; no registry-aware ops exist here, so the ops themselves. */
        default <V> DynamicOps<V> createSerializationContext(DynamicOps<V> ops) {
            return ops;
        }
    }
}
