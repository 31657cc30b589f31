// Stand-in for the host's net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent: a living entity about to destroy a block; cancel to keep it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDestroyBlockEvent extends LivingEvent implements ICancellableEvent {
    private final BlockPos pos;

    public LivingDestroyBlockEvent(LivingEntity entity, BlockPos pos, BlockState state) {
        super(entity);
        // state is dropped and there is no getState, unlike NeoForge's event, which returns it.
        this.pos = pos;
    }

    public BlockPos getPos() {
        return pos;
    }
}
