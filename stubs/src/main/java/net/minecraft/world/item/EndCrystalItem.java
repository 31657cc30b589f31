// Stand-in for the host's net.minecraft.world.item.EndCrystalItem: an item kind that places an end crystal (only its kind matters here).
package net.minecraft.world.item;

public class EndCrystalItem extends Item {
    public EndCrystalItem(Properties properties) {
        super(properties);
    }
}
