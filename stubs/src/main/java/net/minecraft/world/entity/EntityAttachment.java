// Stand-in for the host's net.minecraft.world.entity.EntityAttachment: named points on an entity's body.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST
}
