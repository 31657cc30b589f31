// Stand-in for the host's net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent: a player touching an item entity; Pre decides whether it may be picked up.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

/**
 * Only Pre exists in this stub; NeoForge also has Post, fired after the pickup.
 */
public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity item;

    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemEntity getItemEntity() {
        return item;
    }

    /** FALSE forbids the pickup; DEFAULT leaves the normal rules. */
    public static class Pre extends ItemEntityPickupEvent {
        private TriState canPickup = TriState.DEFAULT;

        public Pre(Player player, ItemEntity item) {
            super(player, item);
        }

        public TriState canPickup() {
            return canPickup;
        }

        public void setCanPickup(TriState canPickup) {
            this.canPickup = canPickup;
        }
    }
}
