/*
 * Carries one page of clan log lines from server to client as a custom payload whose codec writes
 * and reads fields in one fixed order. The writer emits the view number, the line count, then for
 * each line its timestamp, who, type, a counted list of args, item and where. The reader must
 * consume them in exactly that order. Before allocating, it rejects counts outside 0..1000 lines
 * and 0..16 args per line, so a bad count fails decoding.
 */
package com.galnetec.nutecclans.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: one page of the Logs tab (activity history or the
 * container list), selected by {@code view}.
 *
 * Each line is kept as structured fields (who, type, ordered args, item,
 * where) and the client assembles the display text.
 */
public record LogsData(int view, List<Line> lines) implements CustomPacketPayload {

    /**
     * Values for view; the record accepts any int and the codec passes it through unchecked.
     */
    public static final int VIEW_HISTORY = 0;
    public static final int VIEW_CONTAINERS = 1;

    /** One log entry. */
    public record Line(long time, String who, String type,
                       List<String> args, String item, String where) {}

    /**
     * Payload id nutecclans:logs_data, paired with this codec when NetworkSetup registers it.
     */
    public static final Type<LogsData> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nutecclans", "logs_data"));

    /**
     * Limit applied only by the decoder; the encoder writes any size, so pages must stay within it
     * or the client's decode throws.
     */
    private static final int MAX_LIST = 1000;

    public static final StreamCodec<ByteBuf, LogsData> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buf) -> {
                ByteBufCodecs.VAR_INT.encode(buf, payload.view);
                ByteBufCodecs.VAR_INT.encode(buf, payload.lines.size());
                for (Line l : payload.lines) {
                    // Time goes out as a raw 8-byte long, not a VarInt.
                    buf.writeLong(l.time);
                    ByteBufCodecs.STRING_UTF8.encode(buf, l.who);
                    ByteBufCodecs.STRING_UTF8.encode(buf, l.type);
                    // The arg count precedes the args so the reader knows how many strings follow.
                    ByteBufCodecs.VAR_INT.encode(buf, l.args.size());
                    for (String a : l.args) ByteBufCodecs.STRING_UTF8.encode(buf, a);
                    ByteBufCodecs.STRING_UTF8.encode(buf, l.item);
                    ByteBufCodecs.STRING_UTF8.encode(buf, l.where);
                }
            },
            buf -> {
                int view = ByteBufCodecs.VAR_INT.decode(buf);
                int n = ByteBufCodecs.VAR_INT.decode(buf);
                // Checked before new ArrayList(n), so a negative or oversized count throws instead
                // of sizing the list; for example, n = 1001 fails.
                if (n < 0 || n > MAX_LIST) throw new IllegalArgumentException("List too large: " + n);
                List<Line> lines = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    long time = buf.readLong();
                    String who = ByteBufCodecs.STRING_UTF8.decode(buf);
                    String type = ByteBufCodecs.STRING_UTF8.decode(buf);
                    int na = ByteBufCodecs.VAR_INT.decode(buf);
                    // Per-line cap of 16 args, checked the same way before allocating.
                    if (na < 0 || na > 16) throw new IllegalArgumentException("Too many args: " + na);
                    List<String> args = new ArrayList<>(na);
                    for (int j = 0; j < na; j++) args.add(ByteBufCodecs.STRING_UTF8.decode(buf));
                    String item = ByteBufCodecs.STRING_UTF8.decode(buf);
                    String where = ByteBufCodecs.STRING_UTF8.decode(buf);
                    lines.add(new Line(time, who, type, args, item, where));
                }
                return new LogsData(view, lines);
            });

    @Override
    public Type<LogsData> type() { return TYPE; }
}
