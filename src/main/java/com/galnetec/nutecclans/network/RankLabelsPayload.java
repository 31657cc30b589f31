/*
 * Sends per-player rank labels from server to client, either as a full replacement or as changes
 * to merge, depending on replaceAll. On the wire it is the flag, a VarInt entry count, then per
 * entry a UUID and an optional text component. An empty Optional marks a cleared label, so the map
 * holds Optional values rather than leaving keys out.
 */
package com.galnetec.nutecclans.network;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: rank labels per player. An empty label clears it;
 * {@code replaceAll} tells the client to replace its whole set instead of
 * merging.
 */
public record RankLabelsPayload(
        boolean replaceAll,
        Map<UUID, Optional<Component>> labels)
        implements CustomPacketPayload {

    public static final Type<RankLabelsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("nutecclans", "rank_labels"));

    /**
     * Limit applied only by the decoder; the encoder writes any map size.
     */
    private static final int MAX_ENTRIES = 4096;

    public static final StreamCodec<RegistryFriendlyByteBuf, RankLabelsPayload> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buf) -> {
                buf.writeBoolean(payload.replaceAll);
                buf.writeVarInt(payload.labels.size());
                // The map's iteration order decides wire order; the reader rebuilds a HashMap, so
                // that order carries no meaning.
                for (var entry : payload.labels.entrySet()) {
                    UUIDUtil.STREAM_CODEC.encode(buf, entry.getKey());
                    ComponentSerialization.OPTIONAL_STREAM_CODEC.encode(buf, entry.getValue());
                }
            },
            buf -> {
                boolean replaceAll = buf.readBoolean();
                int size = buf.readVarInt();
                // Rejects a negative or oversized count before sizing the HashMap; for example,
                // 4097 throws.
                if (size < 0 || size > MAX_ENTRIES) {
                    throw new IllegalArgumentException("Too many rank labels: " + size);
                }
                Map<UUID, Optional<Component>> labels = new HashMap<>(size);
                for (int i = 0; i < size; i++) {
                    UUID playerId = UUIDUtil.STREAM_CODEC.decode(buf);
                    Optional<Component> component = ComponentSerialization.OPTIONAL_STREAM_CODEC.decode(buf);
                    // A repeated UUID overwrites the earlier entry, so the last one in the stream
                    // wins.
                    labels.put(playerId, component);
                }
                return new RankLabelsPayload(replaceAll, labels);
            });

    @Override
    public Type<RankLabelsPayload> type() {
        return TYPE;
    }
}
