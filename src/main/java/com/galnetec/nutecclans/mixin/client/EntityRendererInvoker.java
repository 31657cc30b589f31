package com.galnetec.nutecclans.mixin.client;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the non-public decision of whether a nametag renders. */
@Mixin(EntityRenderer.class)
public interface EntityRendererInvoker {
    /**
     * Callers get the same nametag decision the renderer itself would make.
     */
    @Invoker("shouldShowName")
    boolean nutecclans$shouldShowName(Entity entity);
}
