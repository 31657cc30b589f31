// Stand-in for the host's net.minecraft.world.entity.decoration.HangingEntity: paintings and item frames hung on a block.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class HangingEntity extends Entity {
    protected HangingEntity(Level level) {
        super(level, 0.75F, 0.75F);
    }
}
