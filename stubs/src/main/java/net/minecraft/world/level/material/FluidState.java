// Stand-in for the host's net.minecraft.world.level.material.FluidState: the fluid in a block (none, or a source of water).
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(true);
    public static final FluidState SOURCE = new FluidState(false);

    private final boolean empty;

    private FluidState(boolean empty) { this.empty = empty; }

    public boolean isEmpty() { return empty; }
}
