// Stand-in for the host's net.minecraft.world.MenuProvider: makes the menu a player opens (Player.openMenu).
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuProvider {
    AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player);

    Component getDisplayName();
}
