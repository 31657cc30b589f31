// Stand-in for the host's net.neoforged.neoforge.network.PacketDistributor: sends payloads through their codec and runs the receiving side's handler at once (the client's once its current input or tick is done).
package net.neoforged.neoforge.network;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class PacketDistributor {
    /** The ServerPlayer the stand-in client plays as; null when there is no client (server-only runs). */
    private static ServerPlayer localClient;

    private PacketDistributor() {}

    /** Host side: set by the launcher when the local client's player logs in, cleared (null) when it leaves. */
    public static void setLocalClient(ServerPlayer player) {
        localClient = player;
    }

    public static ServerPlayer localClient() {
        return localClient;
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        toPlayer(player, payload);
        for (CustomPacketPayload p : more) toPlayer(player, p);
    }

    public static void sendToAllPlayers(CustomPacketPayload payload, CustomPacketPayload... more) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) throw new IllegalStateException("Cannot send to all players: no server is running");
        for (ServerPlayer player : java.util.List.copyOf(server.getPlayerList().getPlayers())) {
            sendToPlayer(player, payload, more);
        }
    }

    /** From the stand-in client to the server: runs the server-bound handler with the client's ServerPlayer. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        toServer(payload);
        for (CustomPacketPayload p : more) toServer(p);
    }

    private static void toPlayer(ServerPlayer player, CustomPacketPayload payload) {
        PayloadRegistrar.Entry<?> entry = entry(payload, PayloadRegistrar.Direction.TO_CLIENT);
        CustomPacketPayload arrived = roundTrip(entry, payload);
        player.recordPayload(arrived);
        // Only the local client's player gets a handler call; the payload is not delivered to any
        // other player, unlike NeoForge, which sends it over every player's connection.
        if (player == localClient) {
            // The client handles it on its own thread: after the input or tick it is busy with.
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            mc.execute(() -> handle(entry, arrived, mc.player));
        }
    }

    private static void toServer(CustomPacketPayload payload) {
        ServerPlayer sender = localClient;
        if (sender == null) throw new IllegalStateException("No client is connected to send " + payload.type().id());
        PayloadRegistrar.Entry<?> entry = entry(payload, PayloadRegistrar.Direction.TO_SERVER);
        // The server handler runs at once on the caller's thread, unlike NeoForge, where the
        // packet arrives later over the client's connection.
        handle(entry, roundTrip(entry, payload), sender);
    }

    private static PayloadRegistrar.Entry<?> entry(CustomPacketPayload payload, PayloadRegistrar.Direction direction) {
        PayloadRegistrar.Entry<?> entry = PayloadRegistrar.registered(payload.type());
        if (entry == null) throw new IllegalStateException("Payload " + payload.type().id() + " was never registered");
        if (entry.direction() != direction)
            throw new IllegalStateException("Payload " + payload.type().id() + " may not be sent " + direction);
        return entry;
    }

    /** Encodes with the registered codec and decodes a fresh copy, as the wire would; leftover bytes are an error. */
    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> T roundTrip(PayloadRegistrar.Entry<T> entry, CustomPacketPayload payload) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = entry.codec();
        // The buffer is built with a null registry access, unlike a real connection's buffer, so a
        // codec that reads registries from it gets null.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        try {
            ((StreamCodec<RegistryFriendlyByteBuf, T>) codec).encode(buf, (T) payload);
            T decoded = ((StreamCodec<RegistryFriendlyByteBuf, T>) codec).decode(buf);
            if (buf.readableBytes() > 0)
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(PayloadRegistrar.Entry<T> entry, CustomPacketPayload payload, Player receiver) {
        IPayloadContext context = () -> receiver;
        entry.handler().handle((T) payload, context);
    }
}
