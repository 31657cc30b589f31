// Stand-in for the host's net.minecraft.nbt.NbtIo: reads and writes a CompoundTag to a file in the stand-in's own binary form.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class NbtIo {
    private static final int MAGIC = 0x53544E42; // "STNB"

    private NbtIo() {}

    /** Writes the tag to {@code file} (through a temporary file), creating parent folders. */
    public static void write(CompoundTag tag, Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            tag.write(out);
        }
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    /** The tag stored in {@code file}, or null when there is no such file. */
    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            if (in.readInt() != MAGIC) throw new IOException("Not a stand-in tag file: " + file);
            return (CompoundTag) readPayload(in, Tag.TAG_COMPOUND);
        }
    }

    private static Tag readPayload(DataInput in, byte id) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE: return ByteTag.valueOf(in.readByte());
            case Tag.TAG_INT: return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG: return LongTag.valueOf(in.readLong());
            case Tag.TAG_STRING: return StringTag.valueOf(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                // No size or nesting limit applies here; the game's reader checks both through an
                // accounter.
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                return new IntArrayTag(values);
            }
            case Tag.TAG_LIST: {
                ListTag list = new ListTag();
                for (int i = in.readInt(); i > 0; i--) list.add(readPayload(in, in.readByte()));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag tag = new CompoundTag();
                for (int i = in.readInt(); i > 0; i--) {
                    String key = in.readUTF();
                    tag.put(key, readPayload(in, in.readByte()));
                }
                return tag;
            }
            default: throw new IOException("Unknown tag id " + id);
        }
    }
}
