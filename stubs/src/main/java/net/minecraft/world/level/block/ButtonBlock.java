// Stand-in for the host's net.minecraft.world.level.block.ButtonBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class ButtonBlock extends Block {
    /**
     * Takes no block set type or press time, unlike the game's ButtonBlock.
     */
    public ButtonBlock(Properties properties) { super(properties); }
}
