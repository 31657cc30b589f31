// Stand-in for the host's net.minecraft.world.level.saveddata.DimensionDataStorage: one SavedData per name, read from <folder>/<name>.dat when present, saved when dirty.
package net.minecraft.world.level.saveddata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path getDataFile(String name) { return dataFolder.resolve(name + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        SavedData known = cache.get(name);
        if (known != null) return (T) known;
        T data = read(factory, name);
        if (data == null) data = factory.constructor().get();
        cache.put(name, data);
        return data;
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        CompoundTag root;
        try {
            root = NbtIo.read(getDataFile(name));
        } catch (IOException e) {
            // Minecraft logs a failed read and gives a fresh instance instead; here the failure is
            // thrown to the caller.
            throw new UncheckedIOException("Could not read data " + getDataFile(name), e);
        }
        // No data fixing runs here, unlike Minecraft, which first upgrades the tag to the current
        // data version.
        return root == null ? null : factory.deserializer().apply(root.getCompound("data"), registries);
    }

    /** Writes every dirty SavedData to its file (the server does this when it stops). */
    public void saveAll() {
        cache.forEach((name, data) -> data.save(getDataFile(name), registries));
    }
}
