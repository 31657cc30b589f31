// Stand-in for the host's net.minecraft.world.item.FlintAndSteelItem: an item kind that lights fire (only its kind matters here).
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Properties properties) {
        super(properties);
    }
}
