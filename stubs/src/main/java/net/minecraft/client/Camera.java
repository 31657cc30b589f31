// Stand-in for the host's net.minecraft.client.Camera: a position and orientation the host sets (at the local player's eyes).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class Camera {
    private Vec3 position = new Vec3(0, 0, 0);
    /**
     * Never turned here, unlike the real camera, which follows the view.
     */
    private final Quaternionf rotation = new Quaternionf();

    public Vec3 getPosition() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    /** Host side: where the camera is. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }
}
