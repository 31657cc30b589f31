/*
 * Sends one dimension's claimed border cells, each with an owner number and a colour, plus the
 * spawn zone, as a custom payload. write and read keep the same order: dimension name, cell count,
 * the cells, and last the spawn zone, which SpawnZone encodes itself.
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
 * The claimed border cells of one dimension, with their owner and colour, plus the spawn zone.
 */
public record BorderData(String dimension, List<Cell> cells, SpawnZone spawnZone) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BorderData> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nutecclans", "border_data"));

    /**
     * A cell count above 2000, or a negative one, makes read throw before any list is allocated.
     */
    private static final int MAX_LIST = 2000;

    public record Cell(long pos, int owner, int rgb) {}

    public static final StreamCodec<ByteBuf, BorderData> STREAM_CODEC = StreamCodec.ofMember(
            (value, buf) -> value.write(buf), BorderData::read);

    private void write(ByteBuf buf) {
        ByteBufCodecs.STRING_UTF8.encode(buf, dimension);
        ByteBufCodecs.VAR_INT.encode(buf, cells.size());
        for (Cell c : cells) {
            buf.writeLong(c.pos());
            ByteBufCodecs.VAR_INT.encode(buf, c.owner());
            buf.writeInt(c.rgb());
        }
        spawnZone.write(buf);
    }

    private static BorderData read(ByteBuf buf) {
        String dimension = ByteBufCodecs.STRING_UTF8.decode(buf);
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        if (n < 0 || n > MAX_LIST) throw new IllegalArgumentException("List too large: " + n);
        List<Cell> cells = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Left-to-right argument evaluation keeps pos, owner and rgb in the order write used.
            cells.add(new Cell(buf.readLong(), ByteBufCodecs.VAR_INT.decode(buf), buf.readInt()));
        }
        return new BorderData(dimension, cells, SpawnZone.read(buf));
    }

    @Override
    public Type<BorderData> type() {
        return TYPE;
    }
}
