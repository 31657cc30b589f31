// Stand-in for the host's net.minecraft.world.level.block.DiodeBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public abstract class DiodeBlock extends Block {
    public DiodeBlock(Properties properties) { super(properties); }
}
