// Stand-in for the host's net.neoforged.neoforge.common.util.BlockSnapshot: a block position and the state it had when the snapshot was taken.
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockSnapshot {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    /**
     * The dimension and any block entity data are dropped here; NeoForge's snapshot keeps both,
     * plus update flags.
     */
    private BlockSnapshot(ResourceKey<Level> dimension, Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    /** Takes the state now at {@code pos} (before a placement replaces it). */
    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state the position had when the snapshot was taken. */
    public BlockState getState() {
        return state;
    }
}
