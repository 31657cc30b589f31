// Stand-in for the host's net.minecraft.world.entity.OwnableEntity: a pet or tamed mount with an owning player.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;

public interface OwnableEntity {
    UUID getOwnerUUID();

    Level level();

    /** The owner when it is a player present in the pet's level, else null. */
    default LivingEntity getOwner() {
        UUID id = getOwnerUUID();
        return id == null ? null : level().getPlayerByUUID(id);
    }
}
