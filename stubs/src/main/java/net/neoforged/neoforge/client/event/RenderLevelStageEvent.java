// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent: posted at each stage of drawing the level, with the camera; the only stage here is the one the mod uses, AFTER_PARTICLES.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.neoforged.bus.api.Event;

public class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final Camera camera;

    /**
     * The pose stack and partial tick are dropped here; NeoForge's event returns them.
     */
    public RenderLevelStageEvent(Stage stage, PoseStack poseStack, Camera camera, float partialTick) {
        this.stage = stage;
        this.camera = camera;
    }

    public Stage getStage() {
        return stage;
    }

    public Camera getCamera() {
        return camera;
    }

    public static final class Stage {
        public static final Stage AFTER_PARTICLES = new Stage("after_particles");
        /** Host side: the stages a frame passes, in order (only the one the mod listens for). */
        public static final Stage[] ORDER = {AFTER_PARTICLES};

        private final String name;

        private Stage(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
