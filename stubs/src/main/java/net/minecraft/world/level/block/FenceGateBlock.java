// Stand-in for the host's net.minecraft.world.level.block.FenceGateBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class FenceGateBlock extends Block {
    public FenceGateBlock(Properties properties) { super(properties); }
}
