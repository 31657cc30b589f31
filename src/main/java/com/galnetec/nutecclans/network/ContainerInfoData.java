/*
 * Carries a container's lock state from server to client with a hand-written codec: write emits
 * the fields in a fixed order and read consumes them in that same order, so the two methods must
 * change together. The mode is shifted by one on the wire, and the log travels as a varint count
 * followed by that many five-field entries. Only read enforces the 200-entry cap, so a sender must
 * keep log within it or the client rejects the packet.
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
 * Server → client payload with a container's lock info: access mode, owner and
 * clan, the client player's permissions on it, and a log slice.
 */
public record ContainerInfoData(int containerId, int mode, String ownerName, String clanName,
                                int clanColor, boolean canManage, boolean canClan, boolean canTake,
                                boolean canPut,
                                List<LogLine> log) implements CustomPacketPayload {
    /** One log line: timestamp, player, action code, item, amount. */
    public record LogLine(long time, String name, int action, String item, int count) {}

    public static final CustomPacketPayload.Type<ContainerInfoData> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("nutecclans", "container_info"));

    /** Wire cap on the log list. */
    private static final int MAX_LIST = 200;

    /**
     * ofMember pairs the instance write method with the static read factory; write uses the
     * strings and log directly, so none of them may be null.
     */
    public static final StreamCodec<ByteBuf, ContainerInfoData> STREAM_CODEC =
            StreamCodec.ofMember(ContainerInfoData::write, ContainerInfoData::read);

    private void write(ByteBuf buf) {
        ByteBufCodecs.VAR_INT.encode(buf, containerId);
        ByteBufCodecs.VAR_INT.encode(buf, mode + 1); // shifted so -1 encodes as a non-negative varint
        ByteBufCodecs.STRING_UTF8.encode(buf, ownerName);
        ByteBufCodecs.STRING_UTF8.encode(buf, clanName);
        buf.writeInt(clanColor);
        buf.writeBoolean(canManage);
        buf.writeBoolean(canClan);
        buf.writeBoolean(canTake);
        buf.writeBoolean(canPut);
        // Count prefix for the log; write does not limit it, but read rejects any count above
        // MAX_LIST.
        ByteBufCodecs.VAR_INT.encode(buf, log.size());
        for (LogLine l : log) {
            buf.writeLong(l.time());
            ByteBufCodecs.STRING_UTF8.encode(buf, l.name());
            ByteBufCodecs.VAR_INT.encode(buf, l.action());
            ByteBufCodecs.STRING_UTF8.encode(buf, l.item());
            ByteBufCodecs.VAR_INT.encode(buf, l.count());
        }
    }

    private static ContainerInfoData read(ByteBuf buf) {
        int containerId = ByteBufCodecs.VAR_INT.decode(buf);
        // Undoes the shift applied in write: a wire value of 0 yields mode -1, and 3 yields 2.
        int mode = ByteBufCodecs.VAR_INT.decode(buf) - 1;
        String owner = ByteBufCodecs.STRING_UTF8.decode(buf);
        String clan = ByteBufCodecs.STRING_UTF8.decode(buf);
        int color = buf.readInt();
        boolean canManage = buf.readBoolean();
        boolean canClan = buf.readBoolean();
        boolean canTake = buf.readBoolean();
        boolean canPut = buf.readBoolean();
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        // Rejects a negative or oversized count before allocating, so a corrupt count cannot size
        // the ArrayList; a count of 200 is accepted and 201 throws.
        if (n < 0 || n > MAX_LIST) {
            throw new IllegalArgumentException("List too large: " + n);
        }
        List<LogLine> log = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates these arguments left to right, matching the order in which write
            // emits time, name, action, item and count.
            log.add(new LogLine(buf.readLong(), ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    ByteBufCodecs.VAR_INT.decode(buf)));
        }
        return new ContainerInfoData(containerId, mode, owner, clan, color, canManage, canClan,
                canTake, canPut, log);
    }

    @Override
    public Type<ContainerInfoData> type() {
        return TYPE;
    }
}
