// Stand-in for the host's net.minecraft.world.item.BoneMealItem: an item kind that grows plants (only its kind matters here).
package net.minecraft.world.item;

public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }
}
