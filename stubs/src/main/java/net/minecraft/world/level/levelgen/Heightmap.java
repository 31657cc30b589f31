// Stand-in for the host's net.minecraft.world.level.levelgen.Heightmap: the height kinds, each telling which block states count as the top.
package net.minecraft.world.level.levelgen;

import java.util.function.Predicate;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {}

    /**
     * Minecraft also has the _WG, OCEAN_FLOOR and MOTION_BLOCKING kinds; this stub has only these
     * two.
     */
    public enum Types {
        /** Any non-air block. */
        WORLD_SURFACE(s -> !s.isAir()),
        /** Blocks that stop movement, and fluids; the stand-in has no leaves to leave out. */
        MOTION_BLOCKING_NO_LEAVES(s -> s.blocksMotion() || !s.getFluidState().isEmpty());

        private final Predicate<BlockState> counts;

        Types(Predicate<BlockState> counts) { this.counts = counts; }

        public Predicate<BlockState> isOpaque() { return counts; }
    }
}
