// Stand-in for the host's net.neoforged.neoforge.event.level.BlockEvent: events about one block (break, place, trample, tool change, fluid spread).
package net.neoforged.neoforge.event.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.util.BlockSnapshot;

public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /** A player about to break a block; fired while the block and its block entity are still there. */
    public static class BreakEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;

        public BreakEvent(Level level, BlockPos pos, BlockState state, Player player) {
            super(level, pos, state);
            this.player = player;
        }

        public Player getPlayer() {
            return player;
        }
    }

    /**
     * An entity has placed a block: the new state is already in the level, the snapshot keeps the
     * replaced one; the placer undoes the placement when the event is canceled.
     */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        public EntityPlaceEvent(BlockSnapshot blockSnapshot, BlockState placedAgainst, Entity entity) {
            super(blockSnapshot.getLevel(), blockSnapshot.getPos(),
                    blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos()));
            // placedAgainst and the snapshot are not kept, so there is no getPlacedAgainst or
            // getBlockSnapshot, unlike NeoForge.
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }
    }

    /** A placement that set several blocks at once (both halves of a bed or door). */
    public static class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockSnapshot> blockSnapshots;

        public EntityMultiPlaceEvent(List<BlockSnapshot> blockSnapshots, BlockState placedAgainst, Entity entity) {
            super(blockSnapshots.get(0), placedAgainst, entity);
            this.blockSnapshots = List.copyOf(blockSnapshots);
        }

        public List<BlockSnapshot> getReplacedBlockSnapshots() {
            return blockSnapshots;
        }
    }

    /** An entity landing on farmland hard enough to turn it to dirt. */
    public static class FarmlandTrampleEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;

        public FarmlandTrampleEvent(Level level, BlockPos pos, BlockState state, float fallDistance, Entity entity) {
            super(level, pos, state);
            // fallDistance is ignored and there is no getFallDistance, unlike NeoForge's event.
            this.entity = entity;
        }

        public Entity getEntity() {
            return entity;
        }
    }

    /** A tool about to change a block (stripping, tilling, flattening); simulated ones are only queries. */
    public static class BlockToolModificationEvent extends BlockEvent implements ICancellableEvent {
        private final Player player;
        /**
         * There is no item ability, context or setFinalState here, unlike NeoForge, where
         * listeners may set the state the tool leaves.
         */
        private final boolean simulate;

        public BlockToolModificationEvent(Level level, BlockPos pos, BlockState originalState, Player player, boolean simulate) {
            super(level, pos, originalState);
            this.player = player;
            this.simulate = simulate;
        }

        public Player getPlayer() {
            return player;
        }

        public boolean isSimulated() {
            return simulate;
        }
    }

    /** A fluid about to set a block at pos (flowing in, or lava lighting fire); liquidPos is where it comes from. */
    public static class FluidPlaceBlockEvent extends BlockEvent implements ICancellableEvent {
        private final BlockPos liquidPos;
        private final BlockState newState;

        public FluidPlaceBlockEvent(Level level, BlockPos pos, BlockPos liquidPos, BlockState newState) {
            super(level, pos, level.getBlockState(pos));
            this.liquidPos = liquidPos;
            // There is no setNewState, unlike NeoForge, where listeners may change the state the
            // fluid sets.
            this.newState = newState;
        }

        public BlockPos getLiquidPos() {
            return liquidPos;
        }

        public BlockState getNewState() {
            return newState;
        }
    }
}
