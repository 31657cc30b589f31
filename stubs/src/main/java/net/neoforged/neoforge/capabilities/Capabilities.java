// Stand-in for NeoForge's net.neoforged.neoforge.capabilities.Capabilities: the item-handler block capability, served for Container block entities.
package net.neoforged.neoforge.capabilities;

import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

public final class Capabilities {
    private Capabilities() {
    }

    public static final class ItemHandler {
        private ItemHandler() {
        }

        public static final BlockCapability<IItemHandler, Direction> BLOCK =
                BlockCapability.createSided(ResourceLocation.fromNamespaceAndPath("neoforge", "item_handler"), IItemHandler.class);

        static {
            // Every block entity that is a Container offers its slots, as the host does for vanilla containers.
            BLOCK.register((level, pos, state, blockEntity, side) -> blockEntity instanceof Container container
                    ? new IItemHandler() {
                        @Override
                        public int getSlots() {
                            return container.getContainerSize();
                        }

                        @Override
                        public ItemStack getStackInSlot(int slot) {
                            return container.getItem(slot);
                        }
                    } : null);
        }
    }
}
