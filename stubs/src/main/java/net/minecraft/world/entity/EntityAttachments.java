// Stand-in for the host's net.minecraft.world.entity.EntityAttachments: body points of an entity of a given size.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public final class EntityAttachments {
    private final float height;

    public EntityAttachments(float height) {
        this.height = height;
    }

    /** The name tag's one point (index 0) is at the top of the entity, relative to its feet; other indices have none. */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        // Ignores the attachment and yRot, unlike the game.
        return index == 0 ? new Vec3(0, height, 0) : null;
    }
}
