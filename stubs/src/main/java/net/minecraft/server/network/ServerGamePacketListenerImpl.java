// Stand-in for the host's net.minecraft.server.network.ServerGamePacketListenerImpl: a player's connection; keeps every packet sent to it.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final List<Packet<?>> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
    }

    public void send(Packet<?> packet) {
        // Only recorded; no packet reaches any client.
        sent.add(packet);
    }

    /** The packets sent so far, oldest first (the launcher prints and clears them). */
    public List<Packet<?>> sentPackets() {
        return sent;
    }
}
