// Stand-in for the host's net.neoforged.neoforge.event.level.PistonEvent: a piston about to extend; Pre may be canceled.
package net.neoforged.neoforge.event.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PistonEvent extends BlockEvent {
    public enum PistonMoveType {
        /**
         * This stub has only EXTEND; NeoForge also has RETRACT, so a retraction can't be described
         * here.
         */
        EXTEND(true);

        public final boolean isExtend;

        PistonMoveType(boolean isExtend) {
            this.isExtend = isExtend;
        }
    }

    private final Direction direction;
    /**
     * There is no getDirection, getPistonMoveType or Post event here, unlike NeoForge.
     */
    private final PistonMoveType moveType;

    protected PistonEvent(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
        super(level, pos, level.getBlockState(pos));
        this.direction = direction;
        this.moveType = moveType;
    }

    /** The position right in front of the piston's face. */
    public BlockPos getFaceOffsetPos() {
        return getPos().relative(direction);
    }

    /** A fresh resolver for this move; call resolve() on it before reading its lists. */
    public PistonStructureResolver getStructureHelper() {
        return new PistonStructureResolver(getLevel(), getPos(), direction, moveType.isExtend);
    }

    public static class Pre extends PistonEvent implements ICancellableEvent {
        public Pre(Level level, BlockPos pos, Direction direction, PistonMoveType moveType) {
            super(level, pos, direction, moveType);
        }
    }
}
