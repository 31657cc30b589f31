// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: the item and block registries, filled by Items and Blocks.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    private static final ResourceLocation AIR = ResourceLocation.withDefaultNamespace("air");

    /** Unregistered items answer minecraft:air, as the host's defaulted item registry does. */
    public static final Registry<Item> ITEM = new MappedRegistry<>() {
        @Override
        public ResourceLocation getKey(Item value) {
            ResourceLocation id = super.getKey(value);
            return id != null ? id : AIR;
        }
    };

    /** Block ids, used when a level's blocks are saved and read back. */
    public static final Registry<Block> BLOCK = new MappedRegistry<>();

    static {
        // Loading Items and Blocks fills ITEM and BLOCK, so a lookup by id finds every one even before Items is touched.
        // (read without dereferencing: when Items loads first, its fields are still null here)
        java.util.Objects.hashCode(net.minecraft.world.item.Items.AIR);
        java.util.Objects.hashCode(net.minecraft.world.level.block.Blocks.AIR);
    }
}
