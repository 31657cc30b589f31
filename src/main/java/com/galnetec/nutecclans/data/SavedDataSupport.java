package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.galnetec.nutecclans.NuTecClans;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The codec-backed {@link SavedData} round trip: loading deserializes with {@link Codec#parse}
 * and saving serializes with {@link Codec#encodeStart}.
 */
public final class SavedDataSupport {
    private SavedDataSupport() {}

    /** A {@link SavedData} factory whose load path is the given codec. */
    public static <T extends SavedData> SavedData.Factory<T> factory(
            Supplier<T> constructor, Codec<T> codec, String name) {
        return new SavedData.Factory<>(
                constructor,
                (tag, provider) -> codec.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag)
                        .resultOrPartial(error -> NuTecClans.LOGGER.error("Could not read {}: {}", name, error))
                        .orElseThrow(() -> new IllegalStateException("Could not read saved data " + name)));
    }

    public static <T extends SavedData> T get(
            MinecraftServer server, SavedData.Factory<T> factory, String name) {
        // Stored in the overworld's data storage, so there is one instance per server. If none
        // exists, it is created with the factory's constructor.
        return server.overworld().getDataStorage().computeIfAbsent(factory, name);
    }

    /**
     * Encode {@code value} and merge the result onto {@code tag}. Encoding errors are logged; if
     * nothing usable was encoded, {@code tag} is returned unchanged.
     */
    public static <T> CompoundTag save(Codec<T> codec, T value, CompoundTag tag,
            HolderLookup.Provider lookup, String name) {
        Tag encoded = codec.encodeStart(lookup.createSerializationContext(NbtOps.INSTANCE), value)
                .resultOrPartial(error -> NuTecClans.LOGGER.error("Could not save {}: {}", name, error))
                .orElse(null);
        // A null or non-compound result leaves the tag unchanged. Otherwise its keys are merged
        // onto the tag.
        if (encoded instanceof CompoundTag compound) {
            tag.merge(compound);
        }
        return tag;
    }
}
