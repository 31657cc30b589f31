// Stand-in for the host's net.minecraft.world.inventory.ChestMenu: a container's rows of slots above the player's 36 inventory slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final int containerSlots;

    /** Menu slots 0..size-1 show the container, then its owner's main inventory (27 slots, then the hotbar). */
    public ChestMenu(int containerId, Inventory playerInventory, Container container) {
        super(containerId);
        this.container = container;
        this.containerSlots = container.getContainerSize();
        for (int i = 0; i < containerSlots; i++) addSlot(new Slot(container, i, 8 + (i % 9) * 18, 18 + (i / 9) * 18));
        for (int i = 9; i < Inventory.INVENTORY_SIZE; i++) addSlot(new Slot(playerInventory, i, 8 + (i % 9) * 18, 103 + (i / 9) * 18));
        for (int i = 0; i < 9; i++) addSlot(new Slot(playerInventory, i, 8 + i * 18, 161 + containerSlots / 9 * 18));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < containerSlots) return quickMoveInto(index, containerSlots, slots.size(), true);
        return quickMoveInto(index, 0, containerSlots, false);
    }
}
