// Stand-in for the host's net.minecraft.world.item.ItemStack: an item, a count and an optional custom name.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    /** Stands in for the stack's data components: the only one kept is a custom name. */
    private Component customName;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        setCount(count - amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.customName = customName;
        return copy;
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack out = copyWithCount(taken);
        shrink(taken);
        return out;
    }

    public Component getHoverName() {
        return customName != null ? customName : getItem().getDescription();
    }

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem();
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.isEmpty() && b.isEmpty()) return true;
        // Only the names' plain text is compared, while the game compares all data components, so
        // two names that differ only in style match here.
        return isSameItem(a, b) && Objects.equals(
                a.customName == null ? null : a.customName.getString(),
                b.customName == null ? null : b.customName.getString());
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
