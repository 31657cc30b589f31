// Stand-in for the host's net.minecraft.world.level.block.piston.PistonStructureResolver: works out which blocks a piston pushes, pulls or breaks.
package net.minecraft.world.level.block.piston;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public class PistonStructureResolver {
    /** The longest line of blocks one piston moves. */
    private static final int PUSH_LIMIT = 12;

    private final Level level;
    private final BlockPos pistonPos;
    private final boolean extending;
    private final BlockPos startPos;
    private final Direction pushDirection;
    private final List<BlockPos> toPush = new ArrayList<>();
    private final List<BlockPos> toDestroy = new ArrayList<>();

    public PistonStructureResolver(Level level, BlockPos pistonPos, Direction pistonDirection, boolean extending) {
        this.level = level;
        this.pistonPos = pistonPos;
        this.extending = extending;
        // Extending pushes the block in front; retracting (a sticky piston) pulls the one beyond the head.
        this.pushDirection = extending ? pistonDirection : pistonDirection.getOpposite();
        this.startPos = extending ? pistonPos.relative(pistonDirection) : pistonPos.relative(pistonDirection, 2);
    }

    /**
     * Walks the line of blocks from the start: air ends it, a block pistons destroy ends it and is
     * broken, an immovable one (block entity, build limit) makes the move fail, and so do more than
     * PUSH_LIMIT blocks. A retracting piston pulls only the one block, and fails on one it cannot move.
     */
    public boolean resolve() {
        toPush.clear();
        toDestroy.clear();
        BlockPos pos = startPos;
        while (true) {
            if (level.isOutsideBuildHeight(pos.getY()) || pos.equals(pistonPos)) return false;
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) return true;
            PushReaction reaction = state.getBlock().properties().pushReaction();
            if (reaction == PushReaction.DESTROY && extending) {
                toDestroy.add(pos);
                return true;
            }
            // Any reaction but NORMAL stops the move here, so a PUSH_ONLY block that the game
            // would push makes this fail. Sticky blocks also drag no neighbours along.
            if (reaction != PushReaction.NORMAL || level.getBlockEntity(pos) != null) return false;
            toPush.add(pos);
            if (!extending) return true;
            if (toPush.size() > PUSH_LIMIT) return false;
            pos = pos.relative(pushDirection);
        }
    }

    public List<BlockPos> getToPush() { return toPush; }

    public List<BlockPos> getToDestroy() { return toDestroy; }

    public Direction getPushDirection() { return pushDirection; }
}
