// Stand-in for the host's net.minecraft.world.item.Items: the few items the mod and tests name, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    private Items() {
    }

    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new Item(new Item.Properties()));
    public static final Item DIRT = register("dirt", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item BREAD = register("bread", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new Item(new Item.Properties()));
    public static final Item BUCKET = register("bucket", new BucketItem(new Item.Properties().stacksTo(16)));
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(new Item.Properties().stacksTo(1)));
    public static final Item LAVA_BUCKET = register("lava_bucket", new BucketItem(new Item.Properties().stacksTo(1)));
    public static final Item POWDER_SNOW_BUCKET = register("powder_snow_bucket", new SolidBucketItem(new Item.Properties().stacksTo(1)));
    public static final Item BONE_MEAL = register("bone_meal", new BoneMealItem(new Item.Properties()));
    public static final Item FLINT_AND_STEEL = register("flint_and_steel", new FlintAndSteelItem(new Item.Properties().stacksTo(1)));
    public static final Item FIRE_CHARGE = register("fire_charge", new FireChargeItem(new Item.Properties()));
    public static final Item ZOMBIE_SPAWN_EGG = register("zombie_spawn_egg", new SpawnEggItem(new Item.Properties()));
    public static final Item ARMOR_STAND = register("armor_stand", new ArmorStandItem(new Item.Properties().stacksTo(16)));
    public static final Item PAINTING = register("painting", new HangingEntityItem(new Item.Properties()));
    public static final Item ITEM_FRAME = register("item_frame", new HangingEntityItem(new Item.Properties()));
    public static final Item MINECART = register("minecart", new MinecartItem(new Item.Properties().stacksTo(1)));
    public static final Item OAK_BOAT = register("oak_boat", new BoatItem(new Item.Properties().stacksTo(1)));
    public static final Item END_CRYSTAL = register("end_crystal", new EndCrystalItem(new Item.Properties()));

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
