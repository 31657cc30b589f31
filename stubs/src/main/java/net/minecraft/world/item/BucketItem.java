// Stand-in for the host's net.minecraft.world.item.BucketItem: an item kind that picks up or places a fluid (only its kind matters here).
package net.minecraft.world.item;

public class BucketItem extends Item {
    /**
     * Takes no fluid, unlike the game's BucketItem.
     */
    public BucketItem(Properties properties) {
        super(properties);
    }
}
