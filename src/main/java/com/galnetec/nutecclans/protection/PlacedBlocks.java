/*
 * Records player-placed block positions per chunk in a NeoForge chunk data attachment, storing
 * each position as a packed long. Callers mark, unmark and query a position through the static
 * helpers, which find the chunk holding the position and mark that chunk for saving whenever the
 * stored set changes.
 */
package com.galnetec.nutecclans.protection;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/**
 * Which blocks were player-placed, tracked per chunk.
 *
 * Markers live in a chunk attachment that is saved with the chunk while it holds any positions.
 */
public final class PlacedBlocks {
  private PlacedBlocks() {}

  /** A chunk's marked positions; long-packed {@link BlockPos}. */
  public static final class Positions {
    final LongOpenHashSet set = new LongOpenHashSet();

    boolean isEmpty() {
      return set.isEmpty();
    }
  }

  /**
   * Saved as a list of longs under the key "positions"; loading adds every listed value back into
   * a fresh set, so duplicate entries collapse.
   */
  private static final MapCodec<Positions> CODEC =
      Codec.LONG.listOf().fieldOf("positions").xmap(
          list -> {
            Positions p = new Positions();
            p.set.addAll(list);
            return p;
          },
          p -> List.copyOf(new LongArrayList(p.set)));

  private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
      DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "nutecclans");

  public static final Supplier<AttachmentType<Positions>> PLACED =
      ATTACHMENTS.register("placed_blocks", () ->
          AttachmentType.builder(Positions::new)
              .serialize(CODEC.codec(), p -> !p.isEmpty())
              .build());

  public static void register(IEventBus modBus) {
    ATTACHMENTS.register(modBus);
  }

  public static boolean isPlaced(Level level, BlockPos pos) {
    LevelChunk chunk = level.getChunkAt(pos);
    // Checking hasData first means a query never creates an attachment on an untouched chunk.
    return chunk.hasData(PLACED) && chunk.getData(PLACED).set.contains(pos.asLong());
  }

  /** Marks a position as player-placed. */
  public static void markPlaced(Level level, BlockPos pos) {
    LevelChunk chunk = level.getChunkAt(pos);
    // getData creates the attachment on first use; the chunk is flagged unsaved only when the
    // position was new, so re-marking a position changes nothing.
    if (chunk.getData(PLACED).set.add(pos.asLong())) {
      chunk.setUnsaved(true);
    }
  }

  public static void markRemoved(Level level, BlockPos pos) {
    LevelChunk chunk = level.getChunkAt(pos);
    // Unmarking never creates an attachment, and flags the chunk only if a stored position was
    // actually removed.
    if (chunk.hasData(PLACED) && chunk.getData(PLACED).set.remove(pos.asLong())) {
      chunk.setUnsaved(true);
    }
  }
}
