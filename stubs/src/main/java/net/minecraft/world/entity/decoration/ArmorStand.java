// Stand-in for the host's net.minecraft.world.entity.decoration.ArmorStand: the armor stand decoration.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    public ArmorStand(Level level) {
        super(level, 0.5F, 1.975F);
    }
}
