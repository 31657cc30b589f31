package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.network.ClanGuiServer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Rolling per-{@link Clan} audit trail &mdash; who changed what, when. Bounded by {@link ClanConfig#AUDIT_LOG_SIZE} (oldest dropped first) and age: entries older than
 * {@link ClanConfig#AUDIT_LOG_DAYS} roll off, checked lazily on read and write. Keys on the stable {@link Clan} {@code UUID}; entries capture the actor's name and an event
 * type plus string args for client-side, language-correct rendering.
 */
public final class AuditLogData extends SavedData {
  public static final int DATA_VERSION = 1;

  /**
   * Entries with no actor are non-player events. Files missing "name" or "args" decode as "" and
   * an empty list.
   */
  public record Entry(long time, Optional<UUID> actor, String actorName, String type, List<String> args) {
    static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.LONG.fieldOf("t").forGetter(Entry::time),
        UUIDUtil.CODEC.optionalFieldOf("actor").forGetter(Entry::actor),
        Codec.STRING.optionalFieldOf("name", "").forGetter(Entry::actorName),
        Codec.STRING.fieldOf("type").forGetter(Entry::type),
        Codec.STRING.listOf().optionalFieldOf("args", List.of()).forGetter(Entry::args)).apply(i, Entry::new));
  }

  private record Log(UUID clan, List<Entry> entries) {
    static final Codec<Log> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("clan").forGetter(Log::clan),
        Entry.CODEC.listOf().fieldOf("entries").forGetter(Log::entries)).apply(i, Log::new));
  }

  /** One day, in ms. */
  private static final long DAY_MS = 86_400_000L;
  /** Consecutive claim / unclaim entries by the same actor inside this window collapse into one. */
  private static final long MERGE_MS = 30_000L;
  private static final Set<String> MERGED = Set.of("claimed", "unclaimed");

  /**
   * The version field is always written as DATA_VERSION. A file without it reads as DATA_VERSION,
   * and fromSave does not branch on it.
   */
  private static final Codec<AuditLogData> CODEC = RecordCodecBuilder.create(i -> i.group(
      Codec.INT.optionalFieldOf("data_version", DATA_VERSION).forGetter(d -> DATA_VERSION),
      Log.CODEC.listOf().fieldOf("logs").forGetter(
          d -> d.logs.entrySet().stream().map(e -> new Log(e.getKey(), List.copyOf(e.getValue()))).toList()))
      .apply(i, AuditLogData::fromSave));

  private static final String FILE = "nutecclans_audit_logs";
  public static final SavedData.Factory<AuditLogData> TYPE = SavedDataSupport.factory(AuditLogData::new, CODEC, FILE);

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
    return SavedDataSupport.save(CODEC, this, tag, provider, FILE);
  }

  private final Map<UUID, Deque<Entry>> logs = new HashMap<>();

  /**
   * Each loaded list is copied into a fresh ArrayDeque so add() and prune() can mutate it. If a
   * clan UUID repeats in the file, the later log wins.
   */
  private static AuditLogData fromSave(int version, List<Log> loaded) {
    AuditLogData data = new AuditLogData();
    loaded.forEach(l -> data.logs.put(l.clan(), new ArrayDeque<>(l.entries())));
    return data;
  }

  public static AuditLogData get(MinecraftServer server) {
    return SavedDataSupport.get(server, TYPE, FILE);
  }

  /** Drop entries past {@link ClanConfig#AUDIT_LOG_SIZE} (oldest first) and past {@link ClanConfig#AUDIT_LOG_DAYS}. */
  private void prune(Deque<Entry> log) {
    // DAY_MS is a long, so the product is taken in long and large day counts cannot overflow. For
    // example, 7 days gives 7 × 86,400,000 = 604,800,000 ms before now.
    long cutoff = System.currentTimeMillis() - ClanConfig.AUDIT_LOG_DAYS.get() * DAY_MS;
    // Entries are appended in time order, so both limits trim from the front. The loop stops at
    // the first entry that is within both limits. A size limit of 0 empties the log.
    while (!log.isEmpty() && (log.size() > ClanConfig.AUDIT_LOG_SIZE.get() || log.peekFirst().time() < cutoff))
      log.pollFirst();
  }

  /**
   * Appends one entry to {@code clan}'s log. {@code actor} may be {@code null} for non-player events such as auto-unclaim. {@code args} may be passed as any value; they
   * are stored as strings for client-side rendering. A no-op for a {@code null} clan.
   *
   * <p>
   * Consecutive {@code claimed} / {@code unclaimed} entries by the same actor within {@link #MERGE_MS} merge into one whose leading arg (the count) is the running total,
   * so the entry updates in place rather than appending a line each time. The type, actor, and second arg must all match.
   */
  public static void add(MinecraftServer server, UUID clan, UUID actor, String type, Object... args) {
    if (clan == null) return;
    AuditLogData data = get(server);
    // String.valueOf maps a null arg to "null" rather than throwing.
    List<String> strings = new ArrayList<>(args.length);
    for (Object arg : args)
      strings.add(String.valueOf(arg));
    Deque<Entry> log = data.logs.computeIfAbsent(clan, c -> new ArrayDeque<>());
    long now = System.currentTimeMillis();
    Entry last = log.peekLast();
    // Every merged entry takes the new time, so the 30 s window is measured from the last merge.
    // Claiming every 20 s keeps folding into one line. Example: ["3","x"] 10 s ago plus ["2","x"]
    // becomes ["5","x"].
    if (last != null && MERGED.contains(type) && last.type().equals(type) && last.actor().equals(Optional.ofNullable(actor))
        && now - last.time() < MERGE_MS && strings.size() == 2 && last.args().size() == 2 && last.args().get(1).equals(strings.get(1))) {
      // Both counts are parsed before pollLast, so a non-numeric count leaves the previous entry
      // in place and the new one is appended separately.
      try {
        int total = Integer.parseInt(last.args().get(0)) + Integer.parseInt(strings.get(0));
        log.pollLast();
        strings = List.of(Integer.toString(total), strings.get(1));
      } catch (NumberFormatException ignored) { // unexpected counts - just append a fresh entry
      }
    }
    // The actor's name is resolved now and stored with the entry. It is "" when there is no actor.
    log.addLast(new Entry(now, Optional.ofNullable(actor), actor == null ? "" : ClanGuiServer.playerName(server, actor), type, strings));
    // Pruning runs after the append, so a full log drops its oldest entry to make room.
    data.prune(log);
    data.setDirty();
  }

  /** {@code clan}'s log, oldest first (pruned on read so expired entries never render). */
  public List<Entry> entries(UUID clan) {
    Deque<Entry> log = logs.get(clan);
    if (log == null) return List.of();
    prune(log);
    // Callers get a copy and cannot change the stored log.
    return List.copyOf(log);
  }

  /** Forget a clan's whole log. */
  public void remove(UUID clan) {
    // The data is marked dirty only when a log actually existed.
    if (logs.remove(clan) != null) setDirty();
  }
}
