// Stand-in for the host's net.minecraft.world.item.ArmorStandItem: an item kind that places an armor stand (only its kind matters here).
package net.minecraft.world.item;

public class ArmorStandItem extends Item {
    public ArmorStandItem(Properties properties) {
        super(properties);
    }
}
