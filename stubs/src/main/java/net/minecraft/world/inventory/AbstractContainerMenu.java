// Stand-in for the host's net.minecraft.world.inventory.AbstractContainerMenu: an open menu's slots, carried stack and click handling.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;
    /** What the client was last sent: slot copies. */
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final Set<Slot> dragSlots = new LinkedHashSet<>();
    private int dragType = -1;

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /** Sends every slot to the client again. */
    public void sendAllDataToRemote() {
        // Only records the copies and sends nothing, unlike the game, which pushes the slots to
        // the client through its synchronizer.
        for (int i = 0; i < slots.size(); i++) remoteSlots.set(i, slots.get(i).getItem().copy());
    }

    /** Closing gives the carried stack back to the player (or drops it). */
    public void removed(Player player) {
        if (carried.isEmpty()) return;
        if (!player.getInventory().add(carried)) player.drop(carried, false);
        carried = ItemStack.EMPTY;
    }

    /** A click on slot {@code slotId} (-999 outside the window) with the given mouse button or hotbar key. */
    public void clicked(int slotId, int button, ClickType type, Player player) {
        Slot slot = slotId >= 0 && slotId < slots.size() ? slots.get(slotId) : null;
        // A drag in progress is not ended by other click types here, unlike the game, which resets
        // the drag when any other click arrives.
        switch (type) {
            case PICKUP -> pickup(slotId, slot, button, player);
            case QUICK_MOVE -> {
                // Calls quickMoveStack once, while the game repeats it as long as it keeps moving
                // the same item out of the slot.
                if (slot != null && slot.mayPickup(player)) quickMoveStack(player, slotId);
            }
            case SWAP -> {
                if (slot == null || (button < 0 || button > 8) && button != Inventory.SLOT_OFFHAND) return;
                Inventory inv = player.getInventory();
                ItemStack hot = inv.getItem(button);
                ItemStack here = slot.getItem();
                if (!hot.isEmpty() && !slot.mayPlace(hot)) return;
                inv.setItem(button, here);
                slot.set(hot);
            }
            case CLONE -> {
                if (slot != null && slot.hasItem() && carried.isEmpty() && player.isCreative())
                    carried = slot.getItem().copyWithCount(slot.getItem().getMaxStackSize());
            }
            case THROW -> {
                if (slot != null && carried.isEmpty() && slot.hasItem() && slot.mayPickup(player))
                    player.drop(slot.remove(button == 0 ? 1 : slot.getItem().getCount()), true);
            }
            case PICKUP_ALL -> {
                if (carried.isEmpty()) return;
                for (Slot s : slots) {
                    int room = carried.getMaxStackSize() - carried.getCount();
                    if (room <= 0) break;
                    if (s.hasItem() && ItemStack.isSameItemSameComponents(carried, s.getItem()) && s.mayPickup(player))
                        carried.grow(s.remove(room).getCount());
                }
            }
            case QUICK_CRAFT -> quickCraft(slot, button);
        }
    }

    private void pickup(int slotId, Slot slot, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? takeCarried() : carried.split(1), true);
            return;
        }
        if (slot == null) return;
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (carried.isEmpty() || !slot.mayPlace(carried)) return;
            int put = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
            slot.set(carried.split(put));
        } else if (carried.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            carried = slot.remove(button == 0 ? here.getCount() : (here.getCount() + 1) / 2);
        } else if (ItemStack.isSameItemSameComponents(here, carried)) {
            if (!slot.mayPlace(carried)) return;
            int put = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(here) - here.getCount());
            if (put <= 0) return;
            here.grow(put);
            carried.shrink(put);
            slot.setChanged();
        } else if (slot.mayPlace(carried) && slot.mayPickup(player)
                && carried.getCount() <= slot.getMaxStackSize(carried)) {
            ItemStack old = here;
            slot.set(carried);
            carried = old;
        }
        if (carried.isEmpty()) carried = ItemStack.EMPTY;
    }

    private ItemStack takeCarried() {
        ItemStack out = carried;
        carried = ItemStack.EMPTY;
        return out;
    }

    /** Dragging: button = type << 2 | stage; stage 0 starts, 1 adds a slot, 2 spreads the carried stack. */
    private void quickCraft(Slot slot, int button) {
        int stage = button & 3, kind = button >> 2;
        if (stage == 0) {
            dragSlots.clear();
            dragType = kind;
        } else if (stage == 1) {
            // Slots are added with no limit from the carried count, while the game stops adding
            // once the slots reach that count.
            if (slot != null && !carried.isEmpty() && slot.mayPlace(carried)
                    && (!slot.hasItem() || ItemStack.isSameItemSameComponents(slot.getItem(), carried)))
                dragSlots.add(slot);
        } else if (stage == 2) {
            if (!carried.isEmpty() && !dragSlots.isEmpty() && dragType == kind) {
                // Kind 2 puts one per slot here, while in the game it fills each slot to a full
                // stack for a player with infinite materials.
                int each = kind == 0 ? Math.max(1, carried.getCount() / dragSlots.size()) : 1;
                for (Slot s : dragSlots) {
                    if (carried.isEmpty()) break;
                    int room = s.getMaxStackSize(carried) - s.getItem().getCount();
                    int put = Math.min(Math.min(each, room), carried.getCount());
                    if (put <= 0) continue;
                    if (s.hasItem()) {
                        s.getItem().grow(put);
                        carried.shrink(put);
                        s.setChanged();
                    } else s.set(carried.split(put));
                }
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            }
            dragSlots.clear();
            dragType = -1;
        }
    }

    /** Moves the stack into slots [start, end) (merging first); returns whether anything moved. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot s = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack here = s.getItem();
                if (pass == 0 && !here.isEmpty() && ItemStack.isSameItemSameComponents(here, stack)) {
                    int put = Math.min(stack.getCount(), s.getMaxStackSize(here) - here.getCount());
                    if (put > 0) {
                        here.grow(put);
                        stack.shrink(put);
                        s.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && here.isEmpty() && s.mayPlace(stack)) {
                    s.set(stack.split(Math.min(stack.getCount(), s.getMaxStackSize(stack))));
                    moved = true;
                }
            }
        }
        return moved;
    }

    /** Shift-click helper: moves slot {@code index} into [start, end). */
    protected ItemStack quickMoveInto(int index, int start, int end, boolean reverse) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        if (!moveItemStackTo(stack, start, end, reverse)) return ItemStack.EMPTY;
        slot.set(stack.isEmpty() ? ItemStack.EMPTY : stack);
        return before;
    }
}
