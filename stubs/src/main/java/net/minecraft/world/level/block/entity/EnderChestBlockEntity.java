// Stand-in for the host's net.minecraft.world.level.block.entity.EnderChestBlockEntity: an ender chest's block entity (its items live with the player).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnderChestBlockEntity extends BlockEntity {
    public EnderChestBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }
}
