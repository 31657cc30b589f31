// Stand-in for the host's net.minecraft.world.item.HangingEntityItem: an item kind that places a painting or item frame (only its kind matters here).
package net.minecraft.world.item;

public class HangingEntityItem extends Item {
    /**
     * Takes no entity type, unlike the game's HangingEntityItem.
     */
    public HangingEntityItem(Properties properties) {
        super(properties);
    }
}
