// Stand-in for the host's net.minecraft.nbt.Tag: a value in the tag tree, written by NbtIo in the stand-in's own binary form.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;
    byte TAG_INT_ARRAY = 11;

    byte getId();

    Tag copy();

    String getAsString();

    /** Writes the payload (not the id) for NbtIo. */
    void write(DataOutput out) throws IOException;
}
