// Stand-in for the host's net.minecraft.world.level.block.state.properties.EnumProperty: a property over some constants of an enum.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Locale;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    protected EnumProperty(String name, Class<T> type, List<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> create(String name, Class<T> type) {
        return new EnumProperty<>(name, type, List.of(type.getEnumConstants()));
    }

    @Override
    public List<T> getPossibleValues() { return values; }

    /**
     * Lower-cases the constant's name here; the game returns the constant's getSerializedName
     * instead.
     */
    @Override
    public String getName(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
