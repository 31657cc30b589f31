// Stand-in for the host's net.minecraft.client.gui.screens.inventory.ContainerScreen: the screen the client opens for a chest-like menu.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {
    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        // Size stays at the default here; the game's screen sets its height from the menu's row
        // count.
        super(menu, playerInventory, title);
    }
}
