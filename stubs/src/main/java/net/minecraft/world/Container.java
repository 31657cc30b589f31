// Stand-in for the host's net.minecraft.world.Container: a fixed number of item slots (chests, inventories).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);

    /** Takes up to {@code amount} items out of the slot. */
    default ItemStack removeItem(int slot, int amount) {
        // A default only here; in the real interface each container implements removeItem.
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    default int getMaxStackSize() {
        return 99;
    }

    default void setChanged() {
    }
}
