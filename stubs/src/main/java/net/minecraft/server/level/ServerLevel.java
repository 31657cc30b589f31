// Stand-in for the host's net.minecraft.server.level.ServerLevel: a server dimension with its data storage; its blocks and attachments are saved there too.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.scores.Scoreboard;

public class ServerLevel extends Level implements ServerLevelAccessor {
    /** Name of the SavedData holding this level's blocks, block-entity attachments and chunk attachments. */
    public static final String CHUNKS_DATA = "stand_in_chunks";

    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        // The overworld keeps <world>/data; other dimensions <world>/dimensions/<namespace>/<path>/data.
        Path world = server.getWorldPath();
        // The nether and the end land under dimensions/minecraft/<path>/data here; the real game
        // keeps them in DIM-1 and DIM1.
        Path folder = dimension.equals(OVERWORLD) ? world.resolve("data")
                : world.resolve("dimensions").resolve(dimension.location().getNamespace())
                        .resolve(dimension.location().getPath()).resolve("data");
        this.dataStorage = new DimensionDataStorage(folder, RegistryAccess.EMPTY);
        dataStorage.computeIfAbsent(new SavedData.Factory<>(Chunks::new, (tag, registries) -> {
            Chunks data = new Chunks();
            data.load(tag);
            return data;
        }), CHUNKS_DATA);
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    /** The server's players standing in this level. */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        // Filtered from the server's player list on each call; the real level keeps its own list
        // of players.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) if (p.level() == this) out.add(p);
        return out;
    }

    /** One scoreboard for the whole server: the overworld's. */
    @Override
    public Scoreboard getScoreboard() {
        ServerLevel overworld = server.overworld();
        return overworld == null || overworld == this ? super.getScoreboard() : overworld.getScoreboard();
    }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    /** One game tick of this level: the game time advances. */
    public void tick(BooleanSupplier hasTimeLeft) { setGameTime(getGameTime() + 1); }

    /** This level's chunks as saved data: dirty while any chunk is unsaved. */
    private final class Chunks extends SavedData {
        @Override
        public boolean isDirty() {
            if (super.isDirty()) return true;
            for (LevelChunk c : getChunks()) if (c.isUnsaved()) return true;
            return false;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            ListTag list = new ListTag();
            for (LevelChunk c : getChunks()) {
                CompoundTag t = c.write();
                if (t != null) list.add(t);
                c.setUnsaved(false);
            }
            tag.put("chunks", list);
            return tag;
        }

        void load(CompoundTag tag) {
            ListTag list = tag.getList("chunks", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                getChunk(t.getInt("x"), t.getInt("z")).read(t);
            }
        }
    }
}
