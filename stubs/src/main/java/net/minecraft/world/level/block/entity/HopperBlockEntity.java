// Stand-in for the host's net.minecraft.world.level.block.entity.HopperBlockEntity: a hopper's 5 slots at the centre of its block.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class HopperBlockEntity extends BaseContainerBlockEntity implements Hopper {
    public HopperBlockEntity(BlockPos pos, BlockState state) { super(pos, state, 5); }

    @Override
    public double getLevelX() { return worldPosition.getX() + 0.5; }

    @Override
    public double getLevelY() { return worldPosition.getY() + 0.5; }

    @Override
    public double getLevelZ() { return worldPosition.getZ() + 0.5; }
}
