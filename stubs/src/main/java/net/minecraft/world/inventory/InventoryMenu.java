// Stand-in for the host's net.minecraft.world.inventory.InventoryMenu: the player's own inventory screen (menu id 0), always open underneath.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class InventoryMenu extends AbstractContainerMenu {
    /**
     * Menu slot i is inventory slot i here; the game's InventoryMenu lists its crafting and armor
     * slots first.
     */
    public InventoryMenu(Inventory inventory) {
        super(0);
        // slots 0-35 are the main inventory (0-8 hotbar), 36-39 armor, 40 offhand
        for (int i = 0; i < inventory.getContainerSize(); i++)
            addSlot(new Slot(inventory, i, i % 9 * 20, i / 9 * 20));
    }

    /** Shift-click moves between the hotbar and the rest of the main inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 9) return quickMoveInto(index, 9, Inventory.INVENTORY_SIZE, false);
        return quickMoveInto(index, 0, 9, false);
    }
}
