// Stand-in for the host's net.minecraft.world.item.Items: the few items the mod and tests name, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {
    }

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    /**
     * Plain items here, where the game registers block items.
     */
    public static final Item STONE = register("stone", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(new Item.Properties().stacksTo(1)));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    /**
     * No durability is set here; the game's flint and steel has 64 uses.
     */
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().stacksTo(1)));

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
