// Stand-in for the host's net.minecraft.world.level.block.CropBlock: a crop growing through ages 0 to 7.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;

public class CropBlock extends Block {
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) { builder.add(getAgeProperty()); }

    protected IntegerProperty getAgeProperty() { return AGE; }

    public int getMaxAge() { return 7; }

    public int getAge(BlockState state) { return state.getValue(getAgeProperty()); }

    public boolean isMaxAge(BlockState state) { return getAge(state) >= getMaxAge(); }
}
