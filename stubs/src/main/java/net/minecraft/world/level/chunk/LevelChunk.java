// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column keeping its block states, block entities and attachments.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.attachment.AttachmentHolder;

public class LevelChunk extends AttachmentHolder {
    private final Level level;
    private final ChunkPos pos;
    /** Non-air states per column (x + 16 * z), by height. */
    private final Map<Integer, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    private static int column(int x, int z) { return (x & 15) + 16 * (z & 15); }

    public BlockState getBlockState(BlockPos p) {
        TreeMap<Integer, BlockState> col = columns.get(column(p.getX(), p.getZ()));
        BlockState s = col == null ? null : col.get(p.getY());
        return s == null ? Blocks.AIR.defaultBlockState() : s;
    }

    /** Puts the state (air clears the position); returns the state that was there. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        // Returns the old state even when nothing changes, where the game returns null. Any block
        // entity is also left in place, where the game removes it when the block changes.
        BlockState old = getBlockState(p);
        int key = column(p.getX(), p.getZ());
        if (state.isAir()) {
            TreeMap<Integer, BlockState> col = columns.get(key);
            if (col != null) {
                col.remove(p.getY());
                if (col.isEmpty()) columns.remove(key);
            }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(p.getY(), state);
        }
        if (!old.equals(state)) unsaved = true;
        return old;
    }

    public BlockEntity getBlockEntity(BlockPos p) { return blockEntities.get(p.immutable()); }

    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
        be.setLevel(level);
        unsaved = true;
    }

    public void removeBlockEntity(BlockPos p) {
        if (blockEntities.remove(p.immutable()) != null) unsaved = true;
    }

    /** Height of the topmost block of the kind in the column (local x, z), or one below the floor when there is none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> col = columns.get(column(x, z));
        if (col != null) {
            for (Map.Entry<Integer, BlockState> e : col.descendingMap().entrySet())
                if (type.isOpaque().test(e.getValue())) return e.getKey();
        }
        return level.getMinBuildHeight() - 1;
    }

    /** True while the chunk holds no blocks. */
    public boolean isEmpty() { return columns.isEmpty(); }

    public void setUnsaved(boolean unsaved) { this.unsaved = unsaved; }

    public boolean isUnsaved() { return unsaved; }

    @Override
    protected void onAttachmentsChanged() { unsaved = true; }

    // ---- saving: blocks, block-entity attachments and chunk attachments ----

    /** The chunk as a tag, or null when it holds nothing worth saving. */
    public CompoundTag write() {
        // The game's LevelChunk has no such method; its chunks are saved by a separate serializer
        // in a different layout.
        ListTag blocks = new ListTag();
        columns.forEach((key, col) -> col.forEach((y, state) -> {
            CompoundTag b = writeState(state);
            b.putLong("pos", BlockPos.asLong(pos.getMinBlockX() + (key & 15), y, pos.getMinBlockZ() + (key >> 4)));
            blocks.add(b);
        }));
        ListTag entities = new ListTag();
        // Only block-entity attachments are written, so container items are not saved; the game
        // saves each block entity's full data.
        blockEntities.forEach((p, be) -> {
            CompoundTag att = be.serializeAttachments();
            if (att == null) return;
            CompoundTag e = new CompoundTag();
            e.putLong("pos", p.asLong());
            e.put("attachments", att);
            entities.add(e);
        });
        CompoundTag attachments = serializeAttachments();
        if (blocks.isEmpty() && attachments == null) return null;
        CompoundTag tag = new CompoundTag();
        tag.putInt("x", pos.x);
        tag.putInt("z", pos.z);
        tag.put("blocks", blocks);
        if (!entities.isEmpty()) tag.put("block_entities", entities);
        if (attachments != null) tag.put("attachments", attachments);
        return tag;
    }

    /** Reads a tag made by {@link #write()}; blocks go through the level so block entities are made. */
    public void read(CompoundTag tag) {
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag b = blocks.getCompound(i);
            BlockState state = readState(b);
            if (state != null) level.setBlock(BlockPos.of(b.getLong("pos")), state, 0);
        }
        ListTag entities = tag.getList("block_entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag e = entities.getCompound(i);
            BlockEntity be = getBlockEntity(BlockPos.of(e.getLong("pos")));
            if (be != null) be.deserializeAttachments(e.getCompound("attachments"));
        }
        if (tag.contains("attachments")) deserializeAttachments(tag.getCompound("attachments"));
        unsaved = false;
    }

    private static CompoundTag writeState(BlockState state) {
        CompoundTag t = new CompoundTag();
        t.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag props = new CompoundTag();
        for (Property<?> p : state.getProperties()) props.putString(p.getName(), valueName(state, p));
        if (!props.isEmpty()) t.put("Properties", props);
        return t;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    private static BlockState readState(CompoundTag t) {
        ResourceLocation id = ResourceLocation.tryParse(t.getString("Name"));
        Block block = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
        if (block == null) return null;
        BlockState state = block.defaultBlockState();
        CompoundTag props = t.getCompound("Properties");
        for (Property<?> p : block.getStateProperties()) {
            if (props.contains(p.getName())) state = withValue(state, p, props.getString(p.getName()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        return p.getValue(name).map(v -> state.setValue(p, v)).orElse(state);
    }
}
