// Stand-in for the host's net.minecraft.core.Registry: a two-way map between ids and values.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> {
    ResourceLocation getKey(T value);

    Optional<T> getOptional(ResourceLocation id);

    /** Adds a value under an id (the host's registration step) and returns it. */
    T registerValue(ResourceLocation id, T value);

    static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registry.registerValue(id, value);
        return value;
    }
}
