// Stand-in for the host's net.minecraft.world.level.block.PressurePlateBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class PressurePlateBlock extends BasePressurePlateBlock {
    public PressurePlateBlock(Properties properties) { super(properties); }
}
