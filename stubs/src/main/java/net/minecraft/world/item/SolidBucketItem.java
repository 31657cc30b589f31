// Stand-in for the host's net.minecraft.world.item.SolidBucketItem: an item kind that places powder snow (only its kind matters here).
package net.minecraft.world.item;

public class SolidBucketItem extends Item {
    /**
     * Takes no block or sound, unlike the game's SolidBucketItem.
     */
    public SolidBucketItem(Properties properties) {
        super(properties);
    }
}
