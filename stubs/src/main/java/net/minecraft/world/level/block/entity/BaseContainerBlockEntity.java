// Stand-in for the host's net.minecraft.world.level.block.entity.BaseContainerBlockEntity: a block entity whose slots form a Container, opened as a grid of its slots (ChestMenu).
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    private final ItemStack[] items;

    protected BaseContainerBlockEntity(BlockPos pos, BlockState state, int size) {
        super(pos, state);
        items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public int getContainerSize() { return items.length; }

    @Override
    public ItemStack getItem(int slot) { return items[slot]; }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
        setChanged();
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Always a ChestMenu with no lock check; in the game each container kind makes its own
        // menu, a hopper's being a HopperMenu.
        return new ChestMenu(containerId, playerInventory, this);
    }

    /** "container." and the block's id, e.g. container.chest. */
    @Override
    public Component getDisplayName() {
        // Ignores custom names, which the game shows instead.
        return Component.translatable("container." + BuiltInRegistries.BLOCK.getKey(getBlockState().getBlock()).getPath());
    }
}
