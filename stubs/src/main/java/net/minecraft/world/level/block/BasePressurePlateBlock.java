// Stand-in for the host's net.minecraft.world.level.block.BasePressurePlateBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public abstract class BasePressurePlateBlock extends Block {
    /**
     * Takes no block set type, unlike the game's BasePressurePlateBlock.
     */
    public BasePressurePlateBlock(Properties properties) { super(properties); }
}
