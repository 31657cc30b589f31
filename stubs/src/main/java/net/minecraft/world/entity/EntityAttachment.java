// Stand-in for the host's net.minecraft.world.entity.EntityAttachment: a named point on an entity's body (the name tag's).
package net.minecraft.world.entity;

public enum EntityAttachment {
    /**
     * The game's enum also has other points, such as PASSENGER and VEHICLE.
     */
    NAME_TAG
}
