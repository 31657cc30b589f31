// Stand-in for the host's net.minecraft.world.level.block.Block: a block kind with its state properties, default state and behaviour flags.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

public class Block {
    private final Properties properties;
    private final List<Property<?>> stateProperties;
    private BlockState defaultState;

    public Block(Properties properties) {
        this.properties = properties;
        List<Property<?>> builder = new ArrayList<>();
        createBlockStateDefinition(builder);
        this.stateProperties = List.copyOf(builder);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        // Each property starts at its first possible value; the game's blocks choose their
        // defaults with registerDefaultState.
        for (Property<?> p : stateProperties) values.put(p, p.getPossibleValues().get(0));
        this.defaultState = new BlockState(this, values);
    }

    /** Adds the properties this block's states carry. */
    protected void createBlockStateDefinition(List<Property<?>> builder) {}

    public final BlockState defaultBlockState() { return defaultState; }

    public List<Property<?>> getStateProperties() { return stateProperties; }

    public Properties properties() { return properties; }

    @Override
    public String toString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return "Block{" + (id == null ? getClass().getSimpleName() : id) + "}";
    }

    /** How a block looks and acts: map colour, collision, liquid, air, piston reaction. */
    public static class Properties {
        private MapColor mapColor = MapColor.NONE;
        private boolean hasCollision = true;
        private boolean air;
        private boolean liquid;
        private PushReaction pushReaction = PushReaction.NORMAL;

        public static Properties of() { return new Properties(); }

        public Properties mapColor(MapColor color) {
            this.mapColor = color;
            return this;
        }

        /** No collision; pistons destroy such blocks. */
        public Properties noCollission() {
            this.hasCollision = false;
            // Setting DESTROY here is this stub's own rule; the game's noCollission leaves the
            // push reaction as it was.
            this.pushReaction = PushReaction.DESTROY;
            return this;
        }

        public Properties air() {
            // air() and liquid() also drop collision here, which the game's Properties leave to a
            // separate noCollission call.
            noCollission();
            this.air = true;
            return this;
        }

        public Properties liquid() {
            noCollission();
            this.liquid = true;
            return this;
        }

        public Properties pushReaction(PushReaction reaction) {
            this.pushReaction = reaction;
            return this;
        }

        public MapColor mapColor() { return mapColor; }
        public boolean hasCollision() { return hasCollision; }
        public boolean isAir() { return air; }
        public boolean isLiquid() { return liquid; }
        public PushReaction pushReaction() { return pushReaction; }
    }
}
