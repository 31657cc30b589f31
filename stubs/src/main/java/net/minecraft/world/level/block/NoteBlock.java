// Stand-in for the host's net.minecraft.world.level.block.NoteBlock: a block kind the mod tells apart by type.
package net.minecraft.world.level.block;

public class NoteBlock extends Block {
    public NoteBlock(Properties properties) { super(properties); }
}
