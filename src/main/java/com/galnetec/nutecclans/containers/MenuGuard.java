package com.galnetec.nutecclans.containers;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * Stack guard for open containers: with take-blocked, nothing can leave the
 * container slots (even shift/quick move); with put-blocked nothing can enter.
 * The own inventory always stays accessible.
 */
public final class MenuGuard {
    private MenuGuard() {
    }

    /** Is this click allowed under the session's rights? */
    public static boolean allowed(AbstractContainerMenu menu, Locks.Session session, int slotId, ClickType input) {
        Locks.Rights rights = session.rights();
        // With both rights every click passes without inspecting it.
        if (rights.take() && rights.put()) return true;

        // Out-of-range ids, such as a click outside the window, give no slot.
        Slot slot = slotId >= 0 && slotId < menu.slots.size() ? menu.slots.get(slotId) : null;
        // Matched by identity against the container captured at open.
        boolean inContainer = slot != null && slot.container == session.container();
        ItemStack carried = menu.getCarried();

        return switch (input) {
            case PICKUP -> {
                if (!inContainer) yield true; // own inventory is never guarded
                boolean needPut = !carried.isEmpty();
                // Clicking with the same item only merges, so it needs put alone; picking up,
                // swapping a different item, or a slot that takes nothing in (such as a result
                // slot, which hands a matching stack to the cursor) needs take.
                boolean needTake = slot.hasItem()
                        && (carried.isEmpty() || !ItemStack.isSameItemSameComponents(carried, slot.getItem())
                        || !slot.mayPlace(carried));
                yield (!needPut || rights.put()) && (!needTake || rights.take());
            }
            // no slot: passes; from the container needs take, into it needs put
            case QUICK_MOVE -> slot == null || (inContainer ? rights.take() : rights.put());
            case SWAP -> !inContainer || (rights.take() && rights.put()); // hotbar swap, both ways
            // Dropping from a container slot takes items out.
            case THROW -> !inContainer || rights.take();
            case QUICK_CRAFT -> !inContainer || rights.put(); // drag-splitting into container slots
            // Double-click collection is refused only when take is denied and a container slot
            // holds a matching item.
            case PICKUP_ALL -> carried.isEmpty() || rights.take()
                    || menu.slots.stream().noneMatch(s -> s.container == session.container()
                    && ItemStack.isSameItemSameComponents(carried, s.getItem()));
            case CLONE -> true; // creative middle mouse
        };
    }
}
