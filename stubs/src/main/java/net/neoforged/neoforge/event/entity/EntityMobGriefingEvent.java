// Stand-in for the host's net.neoforged.neoforge.event.entity.EntityMobGriefingEvent: asks whether a mob may change blocks; listeners may refuse.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class EntityMobGriefingEvent extends EntityEvent {
    private boolean canGrief;

    /** canGrief starts as the world's own answer (the mobGriefing rule). */
    public EntityMobGriefingEvent(Level level, Entity entity, boolean canGrief) {
        super(entity);
        this.canGrief = canGrief;
    }

    public boolean canGrief() {
        return canGrief;
    }

    public void setCanGrief(boolean canGrief) {
        this.canGrief = canGrief;
    }
}
