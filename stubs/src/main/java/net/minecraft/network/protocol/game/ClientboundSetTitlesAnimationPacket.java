// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket: the title timing; recorded on the connection, its values are not read here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitlesAnimationPacket implements Packet<Object> {
    /**
     * The three tick counts are dropped; the real packet stores them.
     */
    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
    }
}
