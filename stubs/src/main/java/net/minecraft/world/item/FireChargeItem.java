// Stand-in for the host's net.minecraft.world.item.FireChargeItem: an item kind that lights fire (only its kind matters here).
package net.minecraft.world.item;

public class FireChargeItem extends Item {
    public FireChargeItem(Properties properties) {
        super(properties);
    }
}
