// Stand-in for the host's net.minecraft.world.level.block.BedBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    /**
     * Takes no colour, unlike the game's BedBlock.
     */
    public BedBlock(Properties properties) { super(properties); }
}
