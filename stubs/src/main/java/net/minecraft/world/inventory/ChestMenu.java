// Stand-in for the host's net.minecraft.world.inventory.ChestMenu: a container's rows of slots above the player's 36 inventory slots.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final int containerSlots;

    /** Own grid: square cells CELL wide, the first row TOP down and the first column EDGE in. */
    private static final int CELL = 20;
    private static final int EDGE = 5;
    private static final int TOP = 16;

    /**
     * Menu slots 0..size-1 show the container, then its owner's main inventory (27 slots, then the
     * hotbar). On screen, all rows of nine stack down one grid: the container's rows, one empty
     * row, the main inventory's three rows, then the hotbar's row.
     */
    public ChestMenu(int containerId, Inventory playerInventory, Container container) {
        // No menu type is passed and the container is never told it was opened, unlike the game's
        // ChestMenu, which calls startOpen on it.
        super(containerId);
        this.containerSlots = container.getContainerSize();
        int row = 0;
        for (int i = 0; i < containerSlots; i++) addSlot(cell(container, i, i % 9, row + i / 9));
        row += (containerSlots + 8) / 9 + 1;
        for (int i = 9; i < Inventory.INVENTORY_SIZE; i++) addSlot(cell(playerInventory, i, i % 9, row + i / 9 - 1));
        row += 3;
        for (int i = 0; i < 9; i++) addSlot(cell(playerInventory, i, i, row));
    }

    private static Slot cell(Container container, int index, int column, int row) {
        return new Slot(container, index, EDGE + column * CELL, TOP + row * CELL);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < containerSlots) return quickMoveInto(index, containerSlots, slots.size(), true);
        return quickMoveInto(index, 0, containerSlots, false);
    }
}
