// Stand-in for the host's net.minecraft.world.level.block.DaylightDetectorBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class DaylightDetectorBlock extends Block {
    public DaylightDetectorBlock(Properties properties) { super(properties); }
}
