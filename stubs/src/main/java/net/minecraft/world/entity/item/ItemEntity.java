// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity: a dropped item, remembering who threw it.
package net.minecraft.world.entity.item;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity implements TraceableEntity {
    private UUID thrower;

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(level, 0.25F, 0.25F);
        // The item stack is not kept, unlike the game's item entity, which holds it.
        setPos(x, y, z);
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower == null ? null : thrower.getUUID();
    }

    /** The thrower when it is an entity present in this level, else null. */
    @Override
    public Entity getOwner() {
        return thrower == null ? null : level().getEntity(thrower);
    }
}
