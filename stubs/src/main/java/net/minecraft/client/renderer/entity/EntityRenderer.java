// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderer: only the name-tag decision (names show for others, not the local player).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected EntityRenderer() {
    }

    protected boolean shouldShowName(T entity) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null || !entity.getUUID().equals(mc.player.getUUID());
    }
}
