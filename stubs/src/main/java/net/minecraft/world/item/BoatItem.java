// Stand-in for the host's net.minecraft.world.item.BoatItem: an item kind that places a boat (only its kind matters here).
package net.minecraft.world.item;

public class BoatItem extends Item {
    /**
     * Takes no boat type, unlike the game's BoatItem.
     */
    public BoatItem(Properties properties) {
        super(properties);
    }
}
