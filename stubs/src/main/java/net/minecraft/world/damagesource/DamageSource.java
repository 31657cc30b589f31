// Stand-in for the host's net.minecraft.world.damagesource.DamageSource: who is behind a hit on an entity.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

public class DamageSource {
    private final String msgId;
    private final Entity causingEntity;

    /** {@code direct} dealt the hit (an arrow, a wolf), {@code causing} is behind it (the shooter); either may be null. */
    public DamageSource(String msgId, Entity direct, Entity causing) {
        // The direct entity is dropped; the real source keeps it for getDirectEntity.
        this.msgId = msgId;
        this.causingEntity = causing;
    }

    public Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource[" + msgId + "]";
    }
}
