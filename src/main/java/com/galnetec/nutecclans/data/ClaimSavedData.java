package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galnetec.nutecclans.NuTecClans;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-global claim state in one {@link SavedData}: dimension → long-packed
 * {@link ChunkPos} → {@link Claim}, with per-owner counts kept so limit checks are O(1).
 * Also holds every owner's grace clock ({@code uuid → ticks left}). Counts are rebuilt
 * from the map on load, so the canonical copy is always the map itself.
 */
public final class ClaimSavedData extends SavedData {
    /** Bump when the save shape changes; older saves are loaded and marked dirty to upgrade on write. */
    public static final int DATA_VERSION = 7;

    /** A reserved UUID standing for the server rather than a clan. */
    public static final UUID SERVER_OWNER = new UUID(0L, 1L);

    /** Chunk flags value meaning the chunk uses its owner's land defaults. */
    public static final int USE_DEFAULT = -1;

    /**
     * owner holds the land, by made the claim, at is the claim time in epoch milliseconds, and
     * flags is a chunk-specific set or USE_DEFAULT.
     */
    public record Claim(UUID owner, UUID by, long at, int flags) {}

    /** A player blocked from an owner's land, with the name stored alongside. */
    public record Blocked(UUID player, String name) {
        static final Codec<Blocked> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Blocked::player),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Blocked::name)
        ).apply(i, Blocked::new));
    }

    /**
     * Per-owner land policy: the default flags of the owner's chunks ({@code defaults}), the permission bits
     * granted to allies ({@code allyPermissions}) and whether allies may enter ({@code alliesEnter}).
     */
    public record LandSettings(int defaults, long allyPermissions, boolean alliesEnter) {
        /**
         * Allies may use doors, workstations, beds and riding by default, but may not enter unless
         * the owner allows it.
         */
        public static final LandSettings DEFAULT = new LandSettings(LandFlag.defaults(),
                RankPermission.USE_DOORS.bit() | RankPermission.USE_WORKSTATIONS.bit()
                        | RankPermission.USE_BEDS.bit() | RankPermission.RIDE.bit(), false);
    }

    // --- the on-disk shape: a flat entry list, rebuilt into the dimension-keyed maps on load ---

    private record Entry(ResourceKey<Level> dimension, int x, int z, UUID owner, Optional<UUID> by,
                         long at, Optional<List<String>> flags) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dimension").forGetter(Entry::dimension),
                Codec.INT.fieldOf("x").forGetter(Entry::x),
                Codec.INT.fieldOf("z").forGetter(Entry::z),
                UUIDUtil.CODEC.fieldOf("owner").forGetter(Entry::owner),
                UUIDUtil.CODEC.optionalFieldOf("by").forGetter(Entry::by),
                Codec.LONG.optionalFieldOf("at", 0L).forGetter(Entry::at),
                // flags by id; absent = use the land defaults
                Codec.STRING.listOf().optionalFieldOf("flags").forGetter(Entry::flags)
        ).apply(i, Entry::new));
    }

    private record LandEntry(UUID owner, List<String> defaults, List<String> allyPermissions, boolean alliesEnter) {
        static final Codec<LandEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(LandEntry::owner),
                Codec.STRING.listOf().fieldOf("defaults").forGetter(LandEntry::defaults),
                Codec.STRING.listOf().fieldOf("ally_permissions").forGetter(LandEntry::allyPermissions),
                Codec.BOOL.optionalFieldOf("allies_enter", false).forGetter(LandEntry::alliesEnter)
        ).apply(i, LandEntry::new));
    }

    private record HomeEntry(UUID owner, GlobalPos pos) {
        static final Codec<HomeEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(HomeEntry::owner),
                GlobalPos.CODEC.fieldOf("pos").forGetter(HomeEntry::pos)
        ).apply(i, HomeEntry::new));
    }

    private record GraceEntry(UUID owner, long ticks) {
        static final Codec<GraceEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(GraceEntry::owner),
                Codec.LONG.fieldOf("ticks_left").forGetter(GraceEntry::ticks)
        ).apply(i, GraceEntry::new));
    }

    private record BonusEntry(UUID owner, int chunks) {
        static final Codec<BonusEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(BonusEntry::owner),
                Codec.INT.fieldOf("chunks").forGetter(BonusEntry::chunks)
        ).apply(i, BonusEntry::new));
    }

    private record BlockEntry(UUID owner, List<Blocked> players) {
        static final Codec<BlockEntry> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("owner").forGetter(BlockEntry::owner),
                Blocked.CODEC.listOf().fieldOf("players").forGetter(BlockEntry::players)
        ).apply(i, BlockEntry::new));
    }

    /**
     * The getter always writes the current DATA_VERSION, and a missing field reads as 1, so saves
     * that lack it count as the oldest shape and are marked dirty on load.
     */
    private static final Codec<ClaimSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("data_version", 1).forGetter(d -> DATA_VERSION),
            Entry.CODEC.listOf().fieldOf("claims").forGetter(ClaimSavedData::entries),
            HomeEntry.CODEC.listOf().optionalFieldOf("homes", List.of()).forGetter(d ->
                    d.homes.entrySet().stream().map(e -> new HomeEntry(e.getKey(), e.getValue())).toList()),
            GraceEntry.CODEC.listOf().optionalFieldOf("grace", List.of()).forGetter(d ->
                    d.grace.entrySet().stream().map(e -> new GraceEntry(e.getKey(), e.getValue())).toList()),
            LandEntry.CODEC.listOf().optionalFieldOf("land", List.of()).forGetter(d ->
                    d.land.entrySet().stream().map(e -> new LandEntry(e.getKey(),
                            LandFlag.toIds(e.getValue().defaults()), permIds(e.getValue().allyPermissions()),
                            e.getValue().alliesEnter())).toList()),
            BlockEntry.CODEC.listOf().optionalFieldOf("blocked", List.of()).forGetter(d ->
                    d.blocked.entrySet().stream().map(e -> new BlockEntry(e.getKey(),
                            List.copyOf(e.getValue().values()))).toList()),
            BonusEntry.CODEC.listOf().optionalFieldOf("limit_bonus", List.of()).forGetter(d ->
                    d.bonus.entrySet().stream().map(e -> new BonusEntry(e.getKey(), e.getValue())).toList())
    ).apply(i, ClaimSavedData::fromSave));
    private static final String FILE = "nutecclans_claims";

    /** Permission bits → stable ids, and back (unknown ids drop on load). */
    private static List<String> permIds(long bits) {
        List<String> out = new ArrayList<>();
        // Ids come out in RankPermission declaration order, whatever order the bits were granted
        // in.
        for (var p : RankPermission.values()) if ((bits & p.bit()) != 0) out.add(p.id());
        return out;
    }

    private static long permBits(List<String> ids) {
        long bits = 0L;
        // An id that no longer maps to a permission contributes no bit, so it is silently dropped
        // on load.
        for (String id : ids) bits |= RankPermission.byId(id).map(RankPermission::bit).orElse(0L);
        return bits;
    }

    public static final SavedData.Factory<ClaimSavedData> TYPE =
            SavedDataSupport.factory(ClaimSavedData::new, CODEC, FILE);
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider p) { return SavedDataSupport.save(CODEC, this, tag, p, FILE); }

    private final Map<ResourceKey<Level>, Long2ObjectOpenHashMap<Claim>> byDimension = new HashMap<>();
    private final Map<UUID, Integer> counts = new HashMap<>();
    /** Per-owner home position — one per owner, independent of the claim list. */
    private final Map<UUID, GlobalPos> homes = new HashMap<>();
    /** Per-owner grace clocks in ticks left. */
    private final Map<UUID, Long> grace = new HashMap<>();
    /** Per-owner land policy — only set when the owner customized (defaults otherwise). */
    private final Map<UUID, LandSettings> land = new HashMap<>();
    /** Per-owner blocked players, in the order they were added. */
    private final Map<UUID, Map<UUID, Blocked>> blocked = new HashMap<>();
    /** Per-owner extra chunk allowance on top of the base limit. */
    private final Map<UUID, Integer> bonus = new HashMap<>();

    private static ClaimSavedData fromSave(int version, List<Entry> entries, List<HomeEntry> homes,
                                           List<GraceEntry> grace, List<LandEntry> land,
                                           List<BlockEntry> blocked, List<BonusEntry> bonus) {
        ClaimSavedData data = new ClaimSavedData();
        // A newer save is still loaded, only with a warning. Fields this version does not know are
        // not kept, and the data is not marked dirty here.
        if (version > DATA_VERSION)
            NuTecClans.LOGGER.warn("Claim data was saved by a newer version (data version {} > {}).", version, DATA_VERSION);
        for (Entry e : entries) {
            // Absent "by" means the owner made the claim, absent "flags" becomes -1 (land
            // defaults), and absent "at" is 0, so such claims sort last in claimsNewestFirst.
            data.put(e.dimension(), ChunkPos.asLong(e.x(), e.z()), new Claim(e.owner(),
                    e.by().orElse(e.owner()), e.at(), e.flags().map(LandFlag::fromIds).orElse(USE_DEFAULT)));
        }
        for (HomeEntry h : homes) data.homes.put(h.owner(), h.pos());
        for (GraceEntry g : grace) data.grace.put(g.owner(), g.ticks());
        for (BonusEntry b : bonus) data.bonus.put(b.owner(), b.chunks());
        for (BlockEntry b : blocked) {
            Map<UUID, Blocked> map = new LinkedHashMap<>();
            // If a player appears twice in a list, the last entry wins but keeps the position of
            // the first.
            b.players().forEach(p -> map.put(p.player(), p));
            data.blocked.put(b.owner(), map);
        }
        for (LandEntry l : land)
            data.land.put(l.owner(), new LandSettings(LandFlag.fromIds(l.defaults()),
                    permBits(l.allyPermissions()), l.alliesEnter()));
        // Loading an older shape marks the data dirty, so it is rewritten in the current shape on
        // the next save.
        if (version < DATA_VERSION) data.setDirty();
        return data;
    }

    private List<Entry> entries() {
        List<Entry> out = new ArrayList<>();
        byDimension.forEach((dim, map) -> {
            for (var e : map.long2ObjectEntrySet()) {
                long pos = e.getLongKey();
                Claim c = e.getValue();
                // Flags of -1 are written as an absent field, the inverse of the load path. For
                // example, x=1, z=2 packs as 2·2^32 + 1 = 8589934593 and unpacks back to 1 and 2.
                out.add(new Entry(dim, ChunkPos.getX(pos), ChunkPos.getZ(pos),
                        c.owner(), Optional.of(c.by()), c.at(),
                        c.flags() == USE_DEFAULT ? Optional.empty() : Optional.of(LandFlag.toIds(c.flags()))));
            }
        });
        return out;
    }

    public static ClaimSavedData get(MinecraftServer server) {
        return SavedDataSupport.get(server, TYPE, FILE);
    }

    public Claim claim(ResourceKey<Level> dimension, long packedChunk) {
        Long2ObjectOpenHashMap<Claim> map = byDimension.get(dimension);
        return map == null ? null : map.get(packedChunk);
    }

    public UUID owner(ResourceKey<Level> dimension, long packedChunk) {
        Claim c = claim(dimension, packedChunk);
        return c == null ? null : c.owner();
    }

    public int count(UUID owner) {
        return counts.getOrDefault(owner, 0);
    }

    /** Whether the owner owns any chunk in this dimension. */
    public boolean hasClaimIn(ResourceKey<Level> dimension, UUID owner) {
        Long2ObjectOpenHashMap<Claim> map = byDimension.get(dimension);
        // The count check skips the scan for owners with no chunks in any dimension.
        if (map == null || count(owner) == 0) return false;
        for (var c : map.values()) if (c.owner().equals(owner)) return true;
        return false;
    }

    /** All of one owner's claimed chunks grouped by dimension. Map only, no chunk loading. */
    public Map<ResourceKey<Level>, List<ChunkPos>> claimsOf(UUID owner) {
        Map<ResourceKey<Level>, List<ChunkPos>> out = new HashMap<>();
        byDimension.forEach((dim, map) -> {
            for (var e : map.long2ObjectEntrySet())
                if (e.getValue().owner().equals(owner))
                    out.computeIfAbsent(dim, d -> new ArrayList<>()).add(new ChunkPos(e.getLongKey()));
        });
        return out;
    }

    public Optional<GlobalPos> home(UUID owner) {
        return Optional.ofNullable(homes.get(owner));
    }

    public record Located(ResourceKey<Level> dimension, long chunk, Claim claim) {}

    /** The owner's claims, most recent first. */
    public List<Located> claimsNewestFirst(UUID owner) {
        List<Located> out = new ArrayList<>();
        byDimension.forEach((dim, map) -> {
            for (var e : map.long2ObjectEntrySet()) {
                Claim c = e.getValue();
                if (c.owner().equals(owner)) out.add(new Located(dim, e.getLongKey(), c));
            }
        });
        // Newest first by the claim time in milliseconds. Ties keep the map's iteration order,
        // which is unspecified.
        out.sort((a, b) -> Long.compare(b.claim().at(), a.claim().at()));
        return out;
    }

    /** Ticks of grace left for this owner; absent if no clock is stored. */
    public Optional<Long> graceLeft(UUID owner) {
        return Optional.ofNullable(grace.get(owner));
    }

    /** Read-only live view of all grace clocks. */
    public Map<UUID, Long> graceClocks() {
        // The view reflects later setGrace and clearGrace calls. It is not a snapshot.
        return Collections.unmodifiableMap(grace);
    }

    /** @param save whether to mark the data dirty */
    public void setGrace(UUID owner, long ticksLeft, boolean save) {
        grace.put(owner, ticksLeft);
        // With save false, the new value stays in memory and is only written once something else
        // marks the data dirty.
        if (save) setDirty();
    }

    public void clearGrace(UUID owner) {
        if (grace.remove(owner) != null) setDirty();
    }

    public void setHome(UUID owner, ResourceKey<Level> dimension, BlockPos pos) {
        // The position is stored as an immutable copy, so later changes to a mutable BlockPos
        // passed in cannot move the home.
        homes.put(owner, GlobalPos.of(dimension, pos.immutable()));
        setDirty();
    }

    public boolean clearHome(UUID owner) {
        if (homes.remove(owner) == null) return false;
        setDirty();
        return true;
    }

    /** The owner's land policy, or the default one if never customized. */
    public LandSettings land(UUID owner) {
        // Owners who never customized get DEFAULT, and nothing is stored for them.
        return land.getOrDefault(owner, LandSettings.DEFAULT);
    }

    public void setLand(UUID owner, LandSettings settings) {
        land.put(owner, settings);
        setDirty();
    }

    public boolean isBlocked(UUID owner, UUID player) {
        Map<UUID, Blocked> map = blocked.get(owner);
        return map != null && map.containsKey(player);
    }

    /** The owner's blocked players, in the order they were added. */
    public Collection<Blocked> blockedBy(UUID owner) {
        Map<UUID, Blocked> map = blocked.get(owner);
        // The result is a read-only view of the live map, in insertion order, or an empty list if
        // the owner has blocked no one.
        return map == null ? List.of() : Collections.unmodifiableCollection(map.values());
    }

    public void block(UUID owner, UUID player, String name) {
        // Blocking an already-blocked player replaces the stored name but keeps the player's
        // original place in the insertion order.
        blocked.computeIfAbsent(owner, o -> new LinkedHashMap<>()).put(player, new Blocked(player, name));
        setDirty();
    }

    public boolean unblock(UUID owner, UUID player) {
        Map<UUID, Blocked> map = blocked.get(owner);
        if (map == null || map.remove(player) == null) return false;
        setDirty();
        return true;
    }

    /** Extra chunk allowance beyond the base limit (0 = none). */
    public int limitBonus(UUID owner) {
        return bonus.getOrDefault(owner, 0);
    }

    public void setLimitBonus(UUID owner, int chunks) {
        // Zero removes the entry rather than storing it, so saves carry no zero bonuses. Negative
        // values are kept as given.
        if (chunks == 0) bonus.remove(owner); else bonus.put(owner, chunks);
        setDirty();
    }

    /** The flags that actually apply to a chunk: its custom ones, or its owner's land defaults. */
    public int effectiveFlags(Claim claim) {
        // -1 (USE_DEFAULT) defers to the owner's current land defaults, so changing those defaults
        // changes every such chunk at once.
        return claim.flags() == USE_DEFAULT ? land(claim.owner()).defaults() : claim.flags();
    }

    /**
     * Replacing a claim moves one count from the old owner to the new one, so re-claiming a chunk
     * for the same owner nets to zero. Every claim, including those read from disk, goes through
     * here, which is what keeps counts in step with the map.
     */
    private void put(ResourceKey<Level> dimension, long packedChunk, Claim claim) {
        Claim old = byDimension
                .computeIfAbsent(dimension, d -> new Long2ObjectOpenHashMap<>())
                .put(packedChunk, claim);
        if (old != null) counts.merge(old.owner(), -1, Integer::sum);
        counts.merge(claim.owner(), 1, Integer::sum);
    }

    /** Claims a chunk for `owner`, recorded as made by `by`. */
    public void claim(ResourceKey<Level> dimension, long packedChunk, UUID owner, UUID by) {
        // This overwrites any existing claim on the chunk and moves its count to the new owner.
        // The time is epoch milliseconds, and new claims always start on land defaults.
        put(dimension, packedChunk, new Claim(owner, by, System.currentTimeMillis(), USE_DEFAULT));
        setDirty();
    }

    /** Sets one chunk's custom flags, or -1 to use its owner's land defaults again. */
    public void setChunkFlags(ResourceKey<Level> dimension, long packedChunk, int flags) {
        Long2ObjectOpenHashMap<Claim> map = byDimension.get(dimension);
        Claim c = map == null ? null : map.get(packedChunk);
        if (c == null) return;
        // The owner is unchanged, so counts need no update. An unclaimed chunk is ignored above
        // and nothing is marked dirty.
        map.put(packedChunk, new Claim(c.owner(), c.by(), c.at(), flags));
        setDirty();
    }

    /** @return whether the chunk was claimed */
    public boolean unclaim(ResourceKey<Level> dimension, long packedChunk) {
        Long2ObjectOpenHashMap<Claim> map = byDimension.get(dimension);
        Claim old = map == null ? null : map.remove(packedChunk);
        if (old == null) return false;
        // The entry is dropped once it reaches zero, so owners with no chunks left don't linger in
        // counts.
        if (counts.merge(old.owner(), -1, Integer::sum) <= 0) counts.remove(old.owner());
        setDirty();
        return true;
    }

    /**
     * Wipes every claimed chunk, home, grace clock, land policy, block list and chunk bonus of an owner,
     * returning how many claimed chunks plus home were removed.
     */
    public int removeAll(UUID owner) {
        int removed = 0;
        for (Long2ObjectOpenHashMap<Claim> map : byDimension.values()) {
            // Removal goes through the iterator so the map can shrink while it is being walked.
            ObjectIterator<Claim> it = map.values().iterator();
            while (it.hasNext()) {
                if (it.next().owner().equals(owner)) {
                    it.remove();
                    removed++;
                }
            }
        }
        // All of the owner's chunks are gone at this point, so the whole count entry goes rather
        // than being decremented.
        counts.remove(owner);
        if (homes.remove(owner) != null) removed++;
        boolean rest = grace.remove(owner) != null | land.remove(owner) != null
                | blocked.remove(owner) != null | bonus.remove(owner) != null;
        // Marked dirty when anything at all was removed; the count holds only chunks and the home.
        if (removed > 0 || rest) setDirty();
        return removed;
    }
}
