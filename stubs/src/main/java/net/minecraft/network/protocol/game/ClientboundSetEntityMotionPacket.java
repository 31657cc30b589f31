// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: a push sent to an entity's client; recorded on the connection, its values are not read here.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet<Object> {
    /**
     * The entity is ignored; the real packet keeps its id and motion.
     */
    public ClientboundSetEntityMotionPacket(Entity entity) {
    }
}
