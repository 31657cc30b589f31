// Stand-in for the host's net.minecraft.world.entity.Mob: a living entity the game spawns (villagers, monsters, horses).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    protected Mob(Level level) {
        super(level);
    }

    protected Mob(Level level, float width, float height) {
        super(level, width, height);
    }
}
