// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: measures distances from the camera and hands each entity to its renderer (one plain renderer for all).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera = new Camera();
    private final EntityRenderer<Entity> renderer = new EntityRenderer<>() {
    };

    /** Host side: one frame of the entity through its renderer. */
    public void render(Entity entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        renderer.render(entity, partialTick, pose, buffers, packedLight);
    }

    public double distanceToSqr(Entity entity) {
        Vec3 c = camera.getPosition();
        double dx = entity.getX() - c.x, dy = entity.getY() - c.y, dz = entity.getZ() - c.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }
}
