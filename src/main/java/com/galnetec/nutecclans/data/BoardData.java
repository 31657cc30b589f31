/*
 * Keeps each clan's board posts and each player's last-read time in two in-memory maps, and turns
 * them into saved data and back through one codec and SavedDataSupport. Callers get the shared
 * instance with get, then change it through add, remove, setPinned, markRead and removeBoard,
 * which call setDirty when something changed so it gets saved. Reads return copies or counts,
 * never the stored lists. Last-read times are keyed by player only, so one markRead applies to
 * every board.
 */
package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-{@link Clan} message board. Persisted as {@link SavedData} keyed on the {@link Clan}'s stable {@code UUID}.
 * Posts are bounded by the limit passed to {@link #add} (the oldest unpinned post is dropped first); a per-player last-read time drives the unread count.
 */
public final class BoardData extends SavedData {
  public static final int DATA_VERSION = 1;

  public record Post(UUID id, UUID author, String authorName, long time, String text, boolean pinned) {
    static final Codec<Post> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("id").forGetter(Post::id),
        UUIDUtil.CODEC.fieldOf("author").forGetter(Post::author),
        Codec.STRING.optionalFieldOf("author_name", "").forGetter(Post::authorName),
        Codec.LONG.fieldOf("time").forGetter(Post::time),
        Codec.STRING.fieldOf("text").forGetter(Post::text),
        Codec.BOOL.optionalFieldOf("pinned", false).forGetter(Post::pinned)).apply(i, Post::new));

    /**
     * Records are immutable, so pinning builds a copy that setPinned swaps into the list.
     */
    Post withPinned(boolean p) {
      return new Post(id, author, authorName, time, text, p);
    }
  }

  private record Board(UUID clan, List<Post> posts) {
    static final Codec<Board> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("clan").forGetter(Board::clan),
        Post.CODEC.listOf().fieldOf("posts").forGetter(Board::posts)).apply(i, Board::new));
  }

  private record Read(UUID player, long time) {
    static final Codec<Read> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("player").forGetter(Read::player),
        Codec.LONG.fieldOf("time").forGetter(Read::time)).apply(i, Read::new));
  }

  /**
   * The version is always written from the constant and defaults to it when missing; fromSave
   * accepts it but does not use it. A save with no "read" list loads with empty last-read times.
   */
  private static final Codec<BoardData> CODEC = RecordCodecBuilder.create(i -> i.group(
      Codec.INT.optionalFieldOf("data_version", DATA_VERSION).forGetter(d -> DATA_VERSION),
      Board.CODEC.listOf().fieldOf("boards").forGetter(
          d -> d.boards.entrySet().stream().map(e -> new Board(e.getKey(), List.copyOf(e.getValue()))).toList()),
      Read.CODEC.listOf().optionalFieldOf("read", List.of()).forGetter(
          d -> d.lastRead.entrySet().stream().map(e -> new Read(e.getKey(), e.getValue())).toList()))
      .apply(i, BoardData::fromSave));

  private static final String FILE = "nutecclans_boards";
  public static final SavedData.Factory<BoardData> TYPE = SavedDataSupport.factory(BoardData::new, CODEC, FILE);

  @Override
  public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
    return SavedDataSupport.save(CODEC, this, tag, provider, FILE);
  }

  private final Map<UUID, List<Post>> boards = new HashMap<>();
  private final Map<UUID, Long> lastRead = new HashMap<>();

  private static BoardData fromSave(int version, List<Board> boards, List<Read> read) {
    BoardData data = new BoardData();
    // Posts are copied into an ArrayList because add, remove and setPinned change the list in
    // place.
    boards.forEach(b -> data.boards.put(b.clan(), new ArrayList<>(b.posts())));
    read.forEach(r -> data.lastRead.put(r.player(), r.time()));
    return data;
  }

  public static BoardData get(MinecraftServer server) {
    return SavedDataSupport.get(server, TYPE, FILE);
  }

  public List<Post> posts(UUID clan) {
    // Copies the list so callers cannot change the stored board; an unknown clan gives an empty
    // list.
    return List.copyOf(boards.getOrDefault(clan, List.of()));
  }

  public Post post(UUID clan, UUID id) {
    for (Post p : boards.getOrDefault(clan, List.of()))
      if (p.id().equals(id))
        return p;
    // No post with that id on this clan's board.
    return null;
  }

  public void add(UUID clan, Post post, int max) {
    List<Post> list = boards.computeIfAbsent(clan, c -> new ArrayList<>());
    list.add(post);
    // New posts go at the end, so the first unpinned post is the oldest one. Example: max 2, posts
    // [A pinned, B], adding C drops B at index 1 and leaves [A, C]. If every post is pinned, drop
    // stays 0 and the oldest pinned post goes.
    while (list.size() > max) {
      int drop = 0;
      for (int i = 0; i < list.size(); i++)
        if (!list.get(i).pinned()) {
          drop = i;
          break;
        }
      list.remove(drop);
    }
    setDirty();
  }

  public boolean remove(UUID clan, UUID id) {
    List<Post> list = boards.get(clan);
    // Removes every post with that id and calls setDirty only if something was removed.
    if (list != null && list.removeIf(p -> p.id().equals(id))) {
      setDirty();
      return true;
    }
    return false;
  }

  public void setPinned(UUID clan, UUID id, boolean pinned) {
    List<Post> list = boards.get(clan);
    if (list == null) return;
    // The loop does not stop at the first match, so every post with that id is updated. An unknown
    // clan or id changes nothing.
    for (int i = 0; i < list.size(); i++)
      if (list.get(i).id().equals(id)) {
        list.set(i, list.get(i).withPinned(pinned));
        setDirty();
      }
  }

  public void markRead(UUID player) {
    lastRead.put(player, System.currentTimeMillis());
    setDirty();
  }

  /** Posts newer than {@code player}'s last read, by other members. */
  public int unread(UUID clan, UUID player) {
    // A player who never read gets 0, so every post by others counts. Posts at exactly the read
    // time do not count, because the test is strictly greater.
    long since = lastRead.getOrDefault(player, 0L);
    int n = 0;
    for (Post p : boards.getOrDefault(clan, List.of()))
      if (p.time() > since && !p.author().equals(player))
        n++;
    return n;
  }

  public void removeBoard(UUID clan) {
    // Last-read times are kept, because they belong to players and not to one board.
    if (boards.remove(clan) != null) setDirty();
  }
}
