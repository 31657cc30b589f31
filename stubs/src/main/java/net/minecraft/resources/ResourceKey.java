// Stand-in for the host's net.minecraft.resources.ResourceKey: a registry id plus a location, equal by both.
package net.minecraft.resources;

import com.mojang.serialization.Codec;

public final class ResourceKey<T> {
    private static final ResourceLocation ROOT = ResourceLocation.withDefaultNamespace("root");

    private final ResourceLocation registry;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registry, ResourceLocation location) {
        this.registry = registry;
        this.location = location;
    }

    /** A key in the registry named by {@code registryKey} (a key made by createRegistryKey). */
    public static <T> ResourceKey<T> create(ResourceKey<?> registryKey, ResourceLocation location) {
        return new ResourceKey<>(registryKey.location, location);
    }

    /** The key of a registry itself; T is the registry type. */
    public static <T> ResourceKey<T> createRegistryKey(ResourceLocation location) {
        return new ResourceKey<>(ROOT, location);
    }

    /** Keys of the given registry, written as their location. */
    public static <T> Codec<ResourceKey<T>> codec(ResourceKey<?> registryKey) {
        return ResourceLocation.CODEC.xmap(loc -> create(registryKey, loc), ResourceKey::location);
    }

    public ResourceLocation location() { return location; }

    @Override
    public boolean equals(Object o) {
        // Keys compare by value here; the real class interns its keys, so equal keys are the same
        // object.
        return o instanceof ResourceKey<?> k && k.registry.equals(registry) && k.location.equals(location);
    }

    @Override
    public int hashCode() { return 31 * registry.hashCode() + location.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registry + " / " + location + "]"; }
}
