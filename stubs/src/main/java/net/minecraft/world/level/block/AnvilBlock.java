// Stand-in for the host's net.minecraft.world.level.block.AnvilBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class AnvilBlock extends Block {
    public AnvilBlock(Properties properties) { super(properties); }
}
