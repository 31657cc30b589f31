// Stand-in for the host's net.minecraft.world.level.block.CraftingTableBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class CraftingTableBlock extends Block {
    public CraftingTableBlock(Properties properties) { super(properties); }
}
