// Stand-in for the host's net.minecraft.world.level.block.state.properties.IntegerProperty: an int range property (e.g. a crop's age).
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values;

    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        List<Integer> v = new ArrayList<>();
        // No range check here; the game rejects a negative min or a max not above min.
        for (int i = min; i <= max; i++) v.add(i);
        this.values = List.copyOf(v);
    }

    public static IntegerProperty create(String name, int min, int max) { return new IntegerProperty(name, min, max); }

    @Override
    public List<Integer> getPossibleValues() { return values; }

    @Override
    public String getName(Integer value) { return value.toString(); }
}
