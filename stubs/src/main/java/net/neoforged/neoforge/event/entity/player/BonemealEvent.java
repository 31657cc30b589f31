// Stand-in for the host's net.neoforged.neoforge.event.entity.player.BonemealEvent: bone meal about to be used on a block; cancel to stop it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BonemealEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final BlockPos pos;

    /** player is null when a dispenser uses the bone meal. */
    public BonemealEvent(Player player, Level level, BlockPos pos, BlockState state, ItemStack stack) {
        this.player = player;
        // level, state and stack are ignored, unlike NeoForge's event, which returns them from
        // getLevel, getState and getStack.
        this.pos = pos;
    }

    public Player getPlayer() {
        return player;
    }

    public BlockPos getPos() {
        return pos;
    }
}
