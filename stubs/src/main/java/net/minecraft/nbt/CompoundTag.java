// Stand-in for the host's net.minecraft.nbt.CompoundTag: named tags in an insertion-ordered map, with merge.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {}

    public Tag put(String key, Tag tag) { return tags.put(key, tag); }

    public Tag get(String key) { return tags.get(key); }

    public boolean contains(String key) { return tags.containsKey(key); }

    public Set<String> getAllKeys() { return tags.keySet(); }

    public boolean isEmpty() { return tags.isEmpty(); }

    public void putString(String key, String value) { put(key, StringTag.valueOf(value)); }

    public void putInt(String key, int value) { put(key, IntTag.valueOf(value)); }

    public void putLong(String key, long value) { put(key, LongTag.valueOf(value)); }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int getInt(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public long getLong(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsLong() : 0L;
    }

    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public ListTag getList(String key, int elementType) {
        return tags.get(key) instanceof ListTag l && (l.isEmpty() || l.get(0).getId() == elementType) ? l : new ListTag();
    }

    /** Copies every key of {@code other} into this tag; compounds under the same key are merged in turn. */
    public CompoundTag merge(CompoundTag other) {
        for (Map.Entry<String, Tag> e : other.tags.entrySet()) {
            if (e.getValue() instanceof CompoundTag from && tags.get(e.getKey()) instanceof CompoundTag into) {
                into.merge(from);
            } else {
                tags.put(e.getKey(), e.getValue().copy());
            }
        }
        return this;
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.copy()));
        return copy;
    }

    @Override
    public String getAsString() { return toString(); }

    @Override
    public void write(DataOutput out) throws IOException {
        // Writes a count and then name before type, unlike NBT, which writes type, name, payload
        // and closes with an end tag.
        out.writeInt(tags.size());
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeByte(e.getValue().getId());
            e.getValue().write(out);
        }
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag c && c.tags.equals(tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        tags.forEach((k, v) -> sb.append(sb.length() > 1 ? "," : "").append(k).append(':').append(v));
        return sb.append('}').toString();
    }
}
