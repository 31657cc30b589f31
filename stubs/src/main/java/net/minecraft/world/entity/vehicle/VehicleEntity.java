// Stand-in for the host's net.minecraft.world.entity.vehicle.VehicleEntity: boats and minecarts.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public abstract class VehicleEntity extends Entity {
    protected VehicleEntity(Level level) {
        super(level, 1.375F, 0.5625F);
    }
}
