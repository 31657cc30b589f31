// Stand-in for the host's net.minecraft.world.level.Level: a dimension keeping chunks (made on demand) with their blocks, entities and game time.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.capabilities.BlockCapability;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = ResourceKey.codec(Registries.DIMENSION);

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Long2ObjectOpenHashMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    private long gameTime;
    /**
     * Fixed at (0, 64, 0), since nothing here changes it; the game reads the spawn from the level
     * data.
     */
    private BlockPos spawnPos = new BlockPos(0, 64, 0);
    private final Scoreboard scoreboard = new Scoreboard();

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return clientSide; }

    /** The server running this level; null on the client side. */
    public MinecraftServer getServer() { return null; }

    // ---- chunks ----

    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), k -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunkIfExists(int x, int z) { return chunks.get(ChunkPos.asLong(x, z)); }

    public LevelChunk getChunkAt(BlockPos pos) { return getChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    /** Every chunk made so far. */
    public Collection<LevelChunk> getChunks() { return chunks.values(); }

    public ChunkSource getChunkSource() { return chunkSource; }

    // ---- blocks ----

    public int getMinBuildHeight() { return dimension.equals(OVERWORLD) ? -64 : 0; }

    public int getMaxBuildHeight() { return dimension.equals(OVERWORLD) ? 320 : 256; }

    public boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = getChunkIfExists(pos.getX() >> 4, pos.getZ() >> 4);
        // A chunk that was never made reads as air and is not created here; the game's Level loads
        // or generates the chunk instead.
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkIfExists(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    /**
     * Puts a state; a changed block drops its block entity and a block that carries one gets a
     * new one. False when the position is outside the build height or nothing changed.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // flags is ignored, so no neighbour updates, client sync, lighting or drops happen here,
        // unlike the game's setBlock.
        if (isOutsideBuildHeight(pos.getY())) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.setBlockState(pos, state);
        if (old.equals(state)) return false;
        BlockEntity be = chunk.getBlockEntity(pos);
        if (be != null && old.getBlock() != state.getBlock()) {
            chunk.removeBlockEntity(pos);
            be = null;
        }
        if (be != null) be.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock eb) {
            BlockEntity made = eb.newBlockEntity(pos, state);
            if (made != null) chunk.setBlockEntity(made);
        }
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    /** The first free height above the topmost block of the kind at (x, z); the floor when the column is empty. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkIfExists(x >> 4, z >> 4);
        // A missing chunk gives the floor here rather than being loaded, as the game's Level would
        // do.
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    /** True when no colliding block (a full cube each) overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        // Entities and the world border are not checked here, unlike the game's noCollision, which
        // also tests them.
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX) - 1;
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY) - 1;
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++)
                    if (getBlockState(new BlockPos(x, y, z)).blocksMotion()
                            && box.intersects(new AABB(x, y, z, x + 1, y + 1, z + 1))) return false;
        return true;
    }

    // ---- capabilities ----

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, getBlockState(pos), getBlockEntity(pos), context);
    }

    /** The stand-in keeps no capability caches, so there is nothing to drop. */
    public void invalidateCapabilities(BlockPos pos) {}

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** The players in this level (here: players added as entities; ServerLevel asks the player list). */
    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p && !p.isRemoved() && p.level() == this) out.add(p);
        return out;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /** An entity of this level (players included) by UUID, or null. */
    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id) && !e.isRemoved() && e.level() == this) return e;
        return getPlayerByUUID(id);
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    // ---- time and spawn ----

    public long getGameTime() { return gameTime; }

    protected void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public BlockPos getSharedSpawnPos() { return spawnPos; }

    @Override
    public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
