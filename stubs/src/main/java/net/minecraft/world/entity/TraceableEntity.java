// Stand-in for the host's net.minecraft.world.entity.TraceableEntity: an entity that knows who caused it (thrower, shooter).
package net.minecraft.world.entity;

public interface TraceableEntity {
    Entity getOwner();
}
