// Stand-in for the host's net.minecraft.world.inventory.ClickType: the kinds of clicks in a container menu.
package net.minecraft.world.inventory;

public enum ClickType {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL
}
