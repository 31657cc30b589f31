// Stand-in for the host's net.minecraft.tags.TagKey: a named tag, here holding its members (a tag is a set of values).
package net.minecraft.tags;

import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public final class TagKey<T> {
    private final ResourceLocation location;
    private final Set<T> values;

    TagKey(ResourceLocation location, Set<T> values) {
        this.location = location;
        this.values = Set.copyOf(values);
    }

    /**
     * Members live on the key here; real tag keys hold none.
     */
    public boolean contains(T value) { return values.contains(value); }

    @Override
    public String toString() { return "TagKey[" + location + "]"; }
}
