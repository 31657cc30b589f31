// Stand-in for the host's net.minecraft.world.level.block.entity.Hopper: a container that moves items, located by its level coordinates.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.Container;

public interface Hopper extends Container {
    double getLevelX();

    double getLevelY();

    double getLevelZ();
}
