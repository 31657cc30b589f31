// Stand-in for the host's net.minecraft.world.item.SpawnEggItem: an item kind that spawns a mob (only its kind matters here).
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    /**
     * Takes no entity type, unlike the game's SpawnEggItem.
     */
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
