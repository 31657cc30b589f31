// Stand-in for the host's net.minecraft.core.MappedRegistry: a Registry kept in two maps (id -> value, value -> id).
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<ResourceLocation, T> byId = new HashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /** The id of an unregistered value: null here. */
    @Override
    public ResourceLocation getKey(T value) { return byValue.get(value); }

    @Override
    public Optional<T> getOptional(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }

    @Override
    public T registerValue(ResourceLocation id, T value) {
        // Never frozen here; the game's registries reject new entries once frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }
}
