// Stand-in for the host's net.minecraft.world.level.block.CaveVinesBlock: the cave vines block, with or without berries.
package net.minecraft.world.level.block;

import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public class CaveVinesBlock extends Block implements CaveVines {
    public CaveVinesBlock(Properties properties) { super(properties); }

    @Override
    protected void createBlockStateDefinition(List<Property<?>> builder) { builder.add(BERRIES); }
}
