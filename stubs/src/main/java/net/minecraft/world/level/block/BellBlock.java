// Stand-in for the host's net.minecraft.world.level.block.BellBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class BellBlock extends Block {
    public BellBlock(Properties properties) { super(properties); }
}
