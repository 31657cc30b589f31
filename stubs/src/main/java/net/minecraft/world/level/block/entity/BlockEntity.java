// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity: data kept at a block position (level, state, attachments).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public class BlockEntity extends AttachmentHolder {
    protected final BlockPos worldPosition;
    private BlockState blockState;
    protected Level level;

    public BlockEntity(BlockPos pos, BlockState state) {
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockPos getBlockPos() { return worldPosition; }

    public BlockState getBlockState() { return blockState; }

    public void setBlockState(BlockState state) { this.blockState = state; }

    public void setLevel(Level level) { this.level = level; }

    /** Marks the chunk holding this block entity as needing a save. */
    public void setChanged() {
        // Only marks the chunk unsaved; the game also updates neighbouring comparators here.
        if (level != null) level.getChunkAt(worldPosition).setUnsaved(true);
    }

    @Override
    protected void onAttachmentsChanged() { setChanged(); }

    @Override
    public String toString() { return getClass().getSimpleName() + "@" + worldPosition; }
}
