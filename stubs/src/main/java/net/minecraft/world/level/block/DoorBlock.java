// Stand-in for the host's net.minecraft.world.level.block.DoorBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class DoorBlock extends Block {
    public DoorBlock(Properties properties) { super(properties); }
}
