// Stand-in for the host's net.minecraft.world.level.block.state.BlockState: a block with values for its properties (immutable; equal by block and values).
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    /** A state of the block with the given property values (the block's default state is built this way). */
    public BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values));
    }

    public Block getBlock() { return block; }

    public boolean is(Block other) { return block == other; }

    public boolean is(TagKey<Block> tag) { return tag.contains(block); }

    public boolean isAir() { return block.properties().isAir(); }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property))
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return block.properties().mapColor(); }

    /**
     * Only a full source or empty; in the game a state can also hold a flowing fluid, or water
     * when waterlogged.
     */
    public FluidState getFluidState() { return block.properties().isLiquid() ? FluidState.SOURCE : FluidState.EMPTY; }

    /** Whether entities collide with this state (a full cube here). */
    public boolean blocksMotion() { return block.properties().hasCollision(); }

    @Override
    public boolean equals(Object o) { return o instanceof BlockState s && s.block == block && s.values.equals(values); }

    @Override
    public int hashCode() { return block.hashCode() * 31 + values.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(block.toString());
        String sep = "[";
        for (Property<?> p : values.keySet()) {
            sb.append(sep).append(p.getName()).append('=').append(valueName(p));
            sep = ",";
        }
        return values.isEmpty() ? sb.toString() : sb.append(']').toString();
    }

    private <T extends Comparable<T>> String valueName(Property<T> p) { return p.getName(getValue(p)); }
}
