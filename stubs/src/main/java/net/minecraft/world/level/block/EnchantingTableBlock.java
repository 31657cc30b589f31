// Stand-in for the host's net.minecraft.world.level.block.EnchantingTableBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class EnchantingTableBlock extends Block {
    public EnchantingTableBlock(Properties properties) { super(properties); }
}
