// Stand-in for the host's net.minecraft.world.level.block.HopperBlock: a hopper facing down or sideways, with its block entity.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class HopperBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = BlockStateProperties.FACING_HOPPER;

    public HopperBlock(Properties properties) { super(properties); }

    /**
     * Only FACING is declared here; the game's hopper also has an ENABLED property.
     */
    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) { builder.add(FACING); }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) { return new HopperBlockEntity(pos, state); }
}
