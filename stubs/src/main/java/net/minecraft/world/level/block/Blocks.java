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
    public static final Block OBSIDIAN = register("obsidian", new Block(solid(MapColor.COLOR_BLACK).pushReaction(PushReaction.BLOCK)));
    public static final Block DIRT = register("dirt", new Block(solid(MapColor.DIRT)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(solid(MapColor.GRASS)));
    public static final Block FARMLAND = register("farmland", new Block(solid(MapColor.DIRT)));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(solid(MapColor.WOOD)));
    public static final Block WATER = register("water", new Block(Properties.of().liquid().mapColor(MapColor.WATER)));
    public static final Block FIRE = register("fire", new Block(plant(MapColor.FIRE)));

    public static final Block CHEST = register("chest", new ChestBlock(solid(MapColor.WOOD).pushReaction(PushReaction.BLOCK)));
    public static final Block HOPPER = register("hopper", new HopperBlock(solid(MapColor.STONE).pushReaction(PushReaction.BLOCK)));
    public static final Block ENDER_CHEST = register("ender_chest", new EnderChestBlock(solid(MapColor.STONE).pushReaction(PushReaction.BLOCK)));

    public static final Block OAK_DOOR = register("oak_door", new DoorBlock(solid(MapColor.WOOD)));
    public static final Block OAK_TRAPDOOR = register("oak_trapdoor", new TrapDoorBlock(solid(MapColor.WOOD)));
    public static final Block OAK_FENCE_GATE = register("oak_fence_gate", new FenceGateBlock(solid(MapColor.WOOD)));
    public static final Block STONE_BUTTON = register("stone_button", new ButtonBlock(plant(MapColor.NONE)));
    public static final Block LEVER = register("lever", new LeverBlock(plant(MapColor.NONE)));
    public static final Block REPEATER = register("repeater", new RepeaterBlock(solid(MapColor.NONE)));
    public static final Block DAYLIGHT_DETECTOR = register("daylight_detector", new DaylightDetectorBlock(solid(MapColor.WOOD)));
    public static final Block NOTE_BLOCK = register("note_block", new NoteBlock(solid(MapColor.WOOD)));
    public static final Block BELL = register("bell", new BellBlock(solid(MapColor.GOLD)));
    public static final Block STONE_PRESSURE_PLATE = register("stone_pressure_plate", new PressurePlateBlock(plant(MapColor.STONE)));
    public static final Block RED_BED = register("red_bed", new BedBlock(solid(MapColor.COLOR_RED)));

    public static final Block CRAFTING_TABLE = register("crafting_table", new CraftingTableBlock(solid(MapColor.WOOD)));
    public static final Block ANVIL = register("anvil", new AnvilBlock(solid(MapColor.METAL)));
    public static final Block ENCHANTING_TABLE = register("enchanting_table", new EnchantingTableBlock(solid(MapColor.COLOR_RED)));
    public static final Block GRINDSTONE = register("grindstone", new GrindstoneBlock(solid(MapColor.METAL)));
    public static final Block STONECUTTER = register("stonecutter", new StonecutterBlock(solid(MapColor.STONE)));
    public static final Block LOOM = register("loom", new LoomBlock(solid(MapColor.WOOD)));
    public static final Block CARTOGRAPHY_TABLE = register("cartography_table", new CartographyTableBlock(solid(MapColor.WOOD)));
    public static final Block SMITHING_TABLE = register("smithing_table", new SmithingTableBlock(solid(MapColor.WOOD)));

    public static final Block WHEAT = register("wheat", new CropBlock(plant(MapColor.PLANT)));
    public static final Block NETHER_WART = register("nether_wart", new NetherWartBlock(plant(MapColor.COLOR_RED)));
    public static final Block COCOA = register("cocoa", new CocoaBlock(solid(MapColor.PLANT)));
    public static final Block SWEET_BERRY_BUSH = register("sweet_berry_bush", new SweetBerryBushBlock(plant(MapColor.PLANT)));
    public static final Block CAVE_VINES = register("cave_vines", new CaveVinesBlock(plant(MapColor.PLANT)));
    public static final Block MELON = register("melon", new Block(solid(MapColor.COLOR_LIGHT_GREEN)));
    public static final Block PUMPKIN = register("pumpkin", new Block(solid(MapColor.COLOR_ORANGE)));
    public static final Block SUGAR_CANE = register("sugar_cane", new SugarCaneBlock(plant(MapColor.PLANT)));
    public static final Block CACTUS = register("cactus", new CactusBlock(solid(MapColor.PLANT)));
    public static final Block BAMBOO = register("bamboo", new BambooStalkBlock(solid(MapColor.PLANT)));

    private static Properties solid(MapColor color) { return Properties.of().mapColor(color); }

    private static Properties plant(MapColor color) { return Properties.of().mapColor(color).noCollission(); }

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.withDefaultNamespace(id), block);
    }
}
