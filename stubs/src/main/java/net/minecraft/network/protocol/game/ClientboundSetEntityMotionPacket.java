// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: an entity's new velocity, taken when made.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClientboundSetEntityMotionPacket implements Packet<Object> {
    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        // The wire form caps each axis at 3.9 blocks per tick.
        this.xa = Math.max(-3.9, Math.min(3.9, motion.x));
        this.ya = Math.max(-3.9, Math.min(3.9, motion.y));
        this.za = Math.max(-3.9, Math.min(3.9, motion.z));
    }
}
