// Stand-in for the host's net.minecraft.world.level.block.StonecutterBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class StonecutterBlock extends Block {
    public StonecutterBlock(Properties properties) { super(properties); }
}
