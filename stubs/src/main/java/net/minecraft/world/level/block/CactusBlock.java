// Stand-in for the host's net.minecraft.world.level.block.CactusBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class CactusBlock extends Block {
    public CactusBlock(Properties properties) { super(properties); }
}
