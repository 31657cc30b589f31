// Stand-in for the host's net.minecraft.world.level.block.LeverBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class LeverBlock extends Block {
    public LeverBlock(Properties properties) { super(properties); }
}
