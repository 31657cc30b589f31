// Stand-in for the host's net.minecraft.world.level.block.BambooStalkBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class BambooStalkBlock extends Block {
    public BambooStalkBlock(Properties properties) { super(properties); }
}
