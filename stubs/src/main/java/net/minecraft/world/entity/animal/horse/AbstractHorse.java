// Stand-in for the host's net.minecraft.world.entity.animal.horse.AbstractHorse: a rideable mount, owned once tamed.
package net.minecraft.world.entity.animal.horse;

import java.util.UUID;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends Mob implements OwnableEntity {
    private UUID owner;

    protected AbstractHorse(Level level) {
        // Every subclass gets this fixed box here; in the game, each horse kind's EntityType sets
        // its size.
        super(level, 1.4F, 1.6F);
    }

    @Override
    public UUID getOwnerUUID() {
        return owner;
    }

    public void setOwnerUUID(UUID owner) {
        this.owner = owner;
    }
}
