// Stand-in for the host's net.minecraft.world.entity.projectile.Projectile: arrows, snowballs and the like, with their shooter.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.Level;

public abstract class Projectile extends Entity implements TraceableEntity {
    private UUID owner;

    protected Projectile(Level level) {
        super(level, 0.5F, 0.5F);
    }

    public void setOwner(Entity owner) {
        this.owner = owner == null ? null : owner.getUUID();
    }

    /** The shooter when it is an entity present in this level, else null. */
    @Override
    public Entity getOwner() {
        return owner == null ? null : level().getEntity(owner);
    }
}
