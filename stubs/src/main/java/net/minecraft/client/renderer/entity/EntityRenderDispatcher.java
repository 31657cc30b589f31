// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: measures distances from the camera.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera = new Camera();

    public double distanceToSqr(Entity entity) {
        Vec3 c = camera.getPosition();
        double dx = entity.getX() - c.x, dy = entity.getY() - c.y, dz = entity.getZ() - c.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public Quaternionf cameraOrientation() {
        return camera.rotation();
    }
}
