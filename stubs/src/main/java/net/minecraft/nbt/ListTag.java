// Stand-in for the host's net.minecraft.nbt.ListTag: an ordered list of tags.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    public ListTag() {}

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public Tag set(int index, Tag tag) { return list.set(index, tag); }

    /**
     * Any tag type is accepted; the game's ListTag keeps one element type and refuses tags of
     * another.
     */
    @Override
    public void add(int index, Tag tag) { list.add(index, tag); }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    public CompoundTag getCompound(int index) {
        return index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }

    @Override
    public String getAsString() { return list.toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeInt(list.size());
        for (Tag t : list) {
            out.writeByte(t.getId());
            t.write(out);
        }
    }
}
