// Stand-in for the host's net.minecraft.world.level.block.NetherWartBlock: nether wart growing through ages 0 to 3.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class NetherWartBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_3;

    public NetherWartBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) { builder.add(AGE); }
}
