/*
 * Checks and audits server-side menu clicks on containers that have a Locks session. The click
 * first looks up a session for the player and this menu's containerId. A non-server player, or a
 * menu without a session, runs the click unchanged. Otherwise MenuGuard decides whether the click
 * may proceed. An allowed click is wrapped between a snapshot of the container and a logged diff.
 */
package com.galnetec.nutecclans.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.galnetec.nutecclans.containers.Locks;
import com.galnetec.nutecclans.containers.MenuGuard;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractContainerMenu.class)
abstract class AbstractContainerMenuMixin {

    // clicked mutates the menu's slots, so we log whatever actually changed
    @WrapMethod(method = "clicked")
    private void nutecclans$guardAndLog(int slotId, int button, ClickType input, Player player, Operation<Void> original) {
        AbstractContainerMenu self = (AbstractContainerMenu) (Object) this;
        Locks.Session session = player instanceof ServerPlayer sp ? Locks.session(sp, self.containerId) : null;
        if (session == null) {
            original.call(slotId, button, input, player);
            return;
        }
        if (!MenuGuard.allowed(self, session, slotId, input)) {
            // Resending the full menu state undoes whatever the client already showed for the
            // refused click.
            self.sendAllDataToRemote();
            return;
        }
        // The snapshot must be taken before the click runs, so that logChanges can compare against
        // the old contents.
        List<ItemStack> before = Locks.snapshot(session.container());
        original.call(slotId, button, input, player);
        // The cast holds because a session is only looked up when the player is a ServerPlayer.
        Locks.logChanges((ServerPlayer) player, session, before);
    }
}
