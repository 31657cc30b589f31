// Stand-in for the host's net.minecraft.world.level.saveddata.SavedData: data saved with the world under a name, written when dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() { setDirty(true); }

    public void setDirty(boolean dirty) { this.dirty = dirty; }

    public boolean isDirty() { return dirty; }

    /** Writes {data: <save>} to the file when dirty, then counts as clean. */
    public void save(Path file, HolderLookup.Provider registries) {
        if (!isDirty()) return;
        CompoundTag root = new CompoundTag();
        // Minecraft also stores the current DataVersion next to data.
        root.put("data", save(new CompoundTag(), registries));
        try {
            Files.createDirectories(file.getParent());
            NbtIo.write(root, file);
        } catch (IOException e) {
            // Minecraft logs a failed write and still marks the data clean; here the exception
            // leaves it dirty.
            throw new UncheckedIOException("Could not save data " + file, e);
        }
        setDirty(false);
    }

    /** How to make a fresh instance and how to read one from its saved tag. */
    public record Factory<T extends SavedData>(Supplier<T> constructor,
            BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
