// Stand-in for the host's net.minecraft.world.entity.vehicle.ContainerEntity: an entity carrying item slots (chest boats, chest minecarts).
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.Container;

public interface ContainerEntity extends Container {
}
