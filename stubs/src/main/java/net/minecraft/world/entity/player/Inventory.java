// Stand-in for the host's net.minecraft.world.entity.player.Inventory: a player's 36 main slots (0-8 hotbar), 4 armor and 1 offhand.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;

    private final ItemStack[] slots = new ItemStack[41];
    public int selected;

    public Inventory(Player player) {
        java.util.Arrays.fill(slots, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.length) slots[slot] = stack;
    }

    /** Puts the stack into matching then empty main slots; what fits is taken off {@code stack}. */
    public boolean add(ItemStack stack) {
        // Tries only the 36 main slots in order, while the game first tries stacking onto the
        // selected and offhand items.
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack here = slots[i];
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int move = Math.min(stack.getCount(), here.getMaxStackSize() - here.getCount());
                    if (move > 0) {
                        here.grow(move);
                        stack.shrink(move);
                    }
                } else if (pass == 1 && here.isEmpty()) {
                    slots[i] = stack.split(Math.min(stack.getCount(), stack.getMaxStackSize()));
                }
            }
        }
        return stack.isEmpty();
    }
}
