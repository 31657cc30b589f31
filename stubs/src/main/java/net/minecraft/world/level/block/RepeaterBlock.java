// Stand-in for the host's net.minecraft.world.level.block.RepeaterBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class RepeaterBlock extends DiodeBlock {
    public RepeaterBlock(Properties properties) { super(properties); }
}
