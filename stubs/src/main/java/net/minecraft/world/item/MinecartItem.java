// Stand-in for the host's net.minecraft.world.item.MinecartItem: an item kind that places a minecart (only its kind matters here).
package net.minecraft.world.item;

public class MinecartItem extends Item {
    /**
     * Takes no minecart type, unlike the game's MinecartItem.
     */
    public MinecartItem(Properties properties) {
        super(properties);
    }
}
