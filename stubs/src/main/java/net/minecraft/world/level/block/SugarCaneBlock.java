// Stand-in for the host's net.minecraft.world.level.block.SugarCaneBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class SugarCaneBlock extends Block {
    public SugarCaneBlock(Properties properties) { super(properties); }
}
