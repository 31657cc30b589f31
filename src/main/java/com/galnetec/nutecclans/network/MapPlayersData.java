/*
 * Carries the player markers for the claim map from server to client. After a VarInt count, each
 * entry is written as UUID, name, then x, z and colour as fixed 4-byte ints and the own flag as a
 * boolean. The decoder reads the same sequence back into Entry records.
 */
package com.galnetec.nutecclans.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server -> client: player markers to draw on the claim map.
 */
public record MapPlayersData(List<Entry> players) implements CustomPacketPayload {

    /**
     * One marker: player id, name, block position, marker colour, and whether
     * it belongs to the viewer's own clan.
     */
    public record Entry(UUID id, String name, int x, int z, int color, boolean own) {}

    public static final Type<MapPlayersData> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nutecclans", "map_players"));

    /**
     * Limit applied only by the decoder; the encoder writes whatever list it is given.
     */
    private static final int MAX_LIST = 500;

    public static final StreamCodec<RegistryFriendlyByteBuf, MapPlayersData> STREAM_CODEC = StreamCodec.ofMember(
            (payload, buf) -> {
                buf.writeVarInt(payload.players.size());
                for (Entry e : payload.players) {
                    UUIDUtil.STREAM_CODEC.encode(buf, e.id);
                    ByteBufCodecs.STRING_UTF8.encode(buf, e.name);
                    buf.writeInt(e.x);
                    buf.writeInt(e.z);
                    buf.writeInt(e.color);
                    buf.writeBoolean(e.own);
                }
            },
            buf -> {
                int n = buf.readVarInt();
                // Rejects a count outside 0..500 before the list is sized; for example, n = 501
                // throws.
                if (n < 0 || n > MAX_LIST) throw new IllegalArgumentException("List too large: " + n);
                List<Entry> players = new ArrayList<>(n);
                // Java evaluates constructor arguments left to right, so these reads consume id,
                // name, x, z, colour and own in wire order; the Entry parameter order and the
                // writer's order must stay matched.
                for (int i = 0; i < n; i++)
                    players.add(new Entry(UUIDUtil.STREAM_CODEC.decode(buf),
                            ByteBufCodecs.STRING_UTF8.decode(buf),
                            buf.readInt(), buf.readInt(), buf.readInt(), buf.readBoolean()));
                return new MapPlayersData(players);
            });

    @Override
    public Type<MapPlayersData> type() { return TYPE; }
}
