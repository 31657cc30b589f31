// Stand-in for the host's net.minecraft.world.level.block.CartographyTableBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class CartographyTableBlock extends Block {
    public CartographyTableBlock(Properties properties) { super(properties); }
}
