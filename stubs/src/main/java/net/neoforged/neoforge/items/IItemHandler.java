// Stand-in for NeoForge's net.neoforged.neoforge.items.IItemHandler: slot access offered through the item-handler capability.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

/**
 * This stub has only two of NeoForge's methods, with no insertItem, extractItem, getSlotLimit or
 * isItemValid.
 */
public interface IItemHandler {
    int getSlots();

    ItemStack getStackInSlot(int slot);
}
