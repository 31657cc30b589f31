// Stand-in for the host's net.minecraft.world.level.block.SmithingTableBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class SmithingTableBlock extends CraftingTableBlock {
    public SmithingTableBlock(Properties properties) { super(properties); }
}
