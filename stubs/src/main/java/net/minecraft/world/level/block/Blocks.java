// Stand-in for the host's net.minecraft.world.level.block.Blocks: the blocks the mod and its tests name, registered in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block.Properties;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public final class Blocks {
    private Blocks() {}

    public static final Block AIR = register("air", new Block(Properties.of().air()));
    public static final Block STONE = register("stone", new Block(solid(MapColor.STONE)));
    public static final Block DIRT = register("dirt", new Block(solid(MapColor.DIRT)));
    /**
     * A plain Block here; the game's farmland is a FarmBlock with a moisture property.
     */
    public static final Block FARMLAND = register("farmland", new Block(solid(MapColor.DIRT)));
    /**
     * A plain Block with no fluid; the game's water is a LiquidBlock tied to the water fluid.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid().mapColor(MapColor.WATER)));
    public static final Block FIRE = register("fire", new Block(plant(MapColor.FIRE)));

    public static final Block CHEST = register("chest", new ChestBlock(solid(MapColor.WOOD).pushReaction(PushReaction.BLOCK)));
    public static final Block HOPPER = register("hopper", new HopperBlock(solid(MapColor.STONE).pushReaction(PushReaction.BLOCK)));
    public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock(solid(MapColor.STONE).pushReaction(PushReaction.BLOCK)));

    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(solid(MapColor.WOOD)));
    public static final Block LEVER = register("lever", new LeverBlock(plant(MapColor.NONE)));
    public static final Block RED_BED = register("red_bed", new BedBlock(solid(MapColor.COLOR_RED)));

    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(solid(MapColor.WOOD)));

    public static final Block WHEAT = register("wheat", new CropBlock(plant(MapColor.PLANT)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(plant(MapColor.PLANT)));
    public static final Block MELON = register("melon", new Block(solid(MapColor.COLOR_LIGHT_GREEN)));
    public static final Block PUMPKIN = register("pumpkin", new Block(solid(MapColor.COLOR_ORANGE)));

    private static Properties solid(MapColor color) { return Properties.of().mapColor(color); }

    private static Properties plant(MapColor color) { return Properties.of().mapColor(color).noCollission(); }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
