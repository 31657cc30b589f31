// Stand-in for the host's net.minecraft.world.entity.EntityAttachments: body points of an entity of a given size.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public final class EntityAttachments {
    private final float height;

    public EntityAttachments(float height) {
        this.height = height;
    }

    /** Each attachment has one point (index 0), relative to the entity's feet; other indices have none. */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        if (index != 0) return null;
        return switch (attachment) {
            case PASSENGER, NAME_TAG -> new Vec3(0, height, 0);
            case VEHICLE -> Vec3.ZERO;
            case WARDEN_CHEST -> new Vec3(0, height / 2.0, 0);
        };
    }
}
