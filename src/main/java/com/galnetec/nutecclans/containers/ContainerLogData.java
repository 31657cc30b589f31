package com.galnetec.nutecclans.containers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.SavedDataSupport;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/** Per-container access journal: who placed, added, took or broke items — or
 * flipped the protection mode — and when. Each container key may be assigned
 * to a clan, so entries can be collected per clan.
 *
 * <p>Entries expire after the configured number of days and the per-container
 * window is capped at the configured size. Consecutive add/take actions of the
 * same type by the same player for the same item within 10 seconds are merged
 * into one entry. */
public final class ContainerLogData extends SavedData {
    public static final int DATA_VERSION = 1;

    public enum Action {
        PLACED, ADDED, TOOK, BROKE, MODE;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        static Action byId(String id) {
            for (Action a : values()) {
                if (a.id().equals(id)) return a;
            }
            return MODE;
        }
    }

    public record Entry(long time, UUID player, String name, Action action, String item, int count) {
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("t").forGetter(Entry::time),
                UUIDUtil.CODEC.fieldOf("player").forGetter(Entry::player),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Entry::name),
                Codec.STRING.xmap(Action::byId, Action::id).fieldOf("action").forGetter(Entry::action),
                Codec.STRING.optionalFieldOf("item", "").forGetter(Entry::item),
                Codec.INT.optionalFieldOf("count", 0).forGetter(Entry::count)
        ).apply(i, Entry::new));
    }

    /**
     * data_version is always written as DATA_VERSION, defaults to it when absent, and fromSave
     * ignores it.
     */
    private static final Codec<ContainerLogData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("data_version", DATA_VERSION).forGetter(d -> DATA_VERSION),
            Log.CODEC.listOf().fieldOf("logs").forGetter(d -> d.logs.entrySet().stream()
                    .map(e -> new Log(e.getKey(), Optional.ofNullable(d.owners.get(e.getKey())),
                            List.copyOf(e.getValue()))).toList())
    ).apply(i, ContainerLogData::fromSave));

    private record Log(String key, Optional<UUID> clan, List<Entry> entries) {
        static final Codec<Log> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("key").forGetter(Log::key),
                UUIDUtil.CODEC.optionalFieldOf("clan").forGetter(Log::clan),
                Entry.CODEC.listOf().fieldOf("entries").forGetter(Log::entries)
        ).apply(i, Log::new));
    }

    private static final String FILE = "nutecclans_container_logs";
    public static final SavedData.Factory<ContainerLogData> TYPE =
            SavedDataSupport.factory(ContainerLogData::new, CODEC, FILE);

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        return SavedDataSupport.save(CODEC, this, tag, provider, FILE);
    }

    private final Map<String, Deque<Entry>> logs = new HashMap<>();
    private final Map<String, UUID> owners = new HashMap<>();

    /**
     * Saved entries keep their order, oldest first, and are not pruned until the key is next read
     * or written.
     */
    private static ContainerLogData fromSave(int version, List<Log> loaded) {
        ContainerLogData data = new ContainerLogData();
        for (Log l : loaded) {
            data.logs.put(l.key(), new ArrayDeque<>(l.entries()));
            l.clan().ifPresent(c -> data.owners.put(l.key(), c));
        }
        return data;
    }

    public static ContainerLogData get(MinecraftServer server) {
        return SavedDataSupport.get(server, TYPE, FILE);
    }

    private static final long DAY_MS = 86_400_000L;
    /** Window during which identical consecutive actions by the same player
     * for the same item are merged into one entry. */
    private static final long MERGE_MS = 10_000L;

    private static int maxEntries() {
        return ClanConfig.CONTAINER_LOG_SIZE.get();
    }

    private void prune(Deque<Entry> log) {
        // With 7 configured days, cutoff = now − 604,800,000 ms.
        long cutoff = System.currentTimeMillis() - ClanConfig.CONTAINER_LOG_DAYS.get() * DAY_MS;
        // Entries are removed only from the front, which relies on add always appending with the
        // current time. Both the size cap and the age limit are enforced, and a size of 0 empties
        // the log.
        while (!log.isEmpty()
                && (log.size() > maxEntries() || log.peekFirst().time() < cutoff)) {
            log.pollFirst();
        }
    }

    /** Records one action, merging it into the previous entry when it is the
     * same player adding/taking the same item again within the merge window.
     * PLACED/BROKE/MODE never merge. */
    public void add(String key, UUID player, String name, Action action,
                    String item, int count) {
        // A log is created on the first add even if no owner is set; such keys never appear in
        // entriesForClan.
        Deque<Entry> log = logs.computeIfAbsent(key, k -> new ArrayDeque<>());
        long now = System.currentTimeMillis();
        Entry last = log.peekLast();
        // For example, TOOK 3 then TOOK 5 of the same item 4 s later become one entry of 8.
        // Because the merged entry takes the new time, actions every 9 s keep merging
        // indefinitely.
        if (last != null
                && (action == Action.ADDED || action == Action.TOOK)
                && last.action() == action
                && last.player().equals(player)
                && last.item().equals(item)
                && (now - last.time()) < MERGE_MS) {
            // Extend the existing entry instead of appending a new one.
            log.pollLast();
            // The merged entry takes the latest time and name.
            log.addLast(new Entry(now, player, name, action, item,
                    last.count() + count));
        } else {
            log.addLast(new Entry(now, player, name, action, item, count));
        }
        prune(log);
        setDirty();
    }

    /** Remembers which clan owns the key, so entries can be selected per clan. */
    public void setOwner(String key, UUID clan) {
        // A null clan clears the owner. The data is marked dirty only when the stored owner
        // actually changes.
        UUID old = clan == null ? owners.remove(key) : owners.put(key, clan);
        if (!Objects.equals(old, clan)) setDirty();
    }

    /** All entries of a clan across all of its containers, oldest first. */
    public List<Located> entriesForClan(UUID clan) {
        List<Located> out = new ArrayList<>();
        for (var e : owners.entrySet()) {
            if (!e.getValue().equals(clan)) continue;
            Deque<Entry> log = logs.get(e.getKey());
            if (log != null) {
                // Reading prunes expired entries in place.
                prune(log);
                log.forEach(entry -> out.add(new Located(e.getKey(), entry)));
            }
        }
        // Per-key logs are appended in map iteration order, so sorting is needed. The sort is
        // stable, so equal times keep their per-key order.
        out.sort(Comparator.comparingLong(l -> l.entry().time()));
        return out;
    }

    public record Located(String key, Entry entry) {}

    /** The newest {@code limit} entries for a key, oldest first. */
    public List<Entry> entries(String key, int limit) {
        Deque<Entry> log = logs.get(key);
        if (log == null) return List.of();
        prune(log);
        List<Entry> all = new ArrayList<>(log);
        // The sublist is a view of the fresh copy, not of the log; a limit of 0 yields an empty
        // list.
        return all.size() > limit ? all.subList(all.size() - limit, all.size()) : all;
    }
}
