// Stand-in for the host's net.minecraft.world.level.block.EnderChestBlock: an ender chest with its (inventory-less) block entity.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.EnderChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class EnderChestBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    public EnderChestBlock(Properties properties) { super(properties); }

    /**
     * Only FACING is declared here; the game's ender chest also has a WATERLOGGED property.
     */
    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) { builder.add(FACING); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new EnderChestBlockEntity(pos, state); }
}
