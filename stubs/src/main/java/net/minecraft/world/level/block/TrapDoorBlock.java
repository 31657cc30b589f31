// Stand-in for the host's net.minecraft.world.level.block.TrapDoorBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class TrapDoorBlock extends Block {
    public TrapDoorBlock(Properties properties) { super(properties); }
}
