// Stand-in for the host's net.minecraft.world.level.block.GrindstoneBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class GrindstoneBlock extends Block {
    public GrindstoneBlock(Properties properties) { super(properties); }
}
