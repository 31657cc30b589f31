// Stand-in for the host's net.minecraft.nbt.NbtOps: the DynamicOps that builds and reads tags for codecs.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    @Override
    public Tag createString(String value) { return StringTag.valueOf(value); }

    @Override
    public Tag createInt(int value) { return IntTag.valueOf(value); }

    @Override
    public Tag createLong(long value) { return LongTag.valueOf(value); }

    @Override
    public Tag createBoolean(boolean value) { return ByteTag.valueOf(value); }

    @Override
    public Tag createList(List<Tag> values) {
        ListTag list = new ListTag();
        // Elements go in unchecked, so mixed types may share a list; the game's ops build a list
        // of one element type.
        list.addAll(values);
        return list;
    }

    @Override
    public Tag createIntList(IntStream values) { return new IntArrayTag(values.toArray()); }

    @Override
    public Tag createMap(Map<String, Tag> entries) {
        CompoundTag tag = new CompoundTag();
        entries.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    @Override
    public DataResult<List<Tag>> getList(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(List.copyOf(l));
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()).mapToObj(i -> (Tag) IntTag.valueOf(i)).toList());
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<IntStream> getIntStream(Tag input) {
        if (input instanceof IntArrayTag a) return DataResult.success(IntStream.of(a.getAsIntArray()));
        if (input instanceof ListTag l && l.stream().allMatch(t -> t instanceof NumericTag)) {
            return DataResult.success(l.stream().mapToInt(t -> ((NumericTag) t).getAsInt()));
        }
        return DataResult.error(() -> "Not an int array: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<String, Tag> map = new LinkedHashMap<>();
        for (String key : c.getAllKeys()) map.put(key, c.get(key));
        return DataResult.success(map);
    }
}
