// Stand-in for the host's net.minecraft.world.level.block.LoomBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class LoomBlock extends Block {
    public LoomBlock(Properties properties) { super(properties); }
}
