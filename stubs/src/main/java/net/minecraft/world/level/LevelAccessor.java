// Stand-in for the host's net.minecraft.world.level.LevelAccessor: the world view events hand out (a Level here).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    boolean isClientSide();

    boolean setBlock(BlockPos pos, BlockState state, int flags);
}
