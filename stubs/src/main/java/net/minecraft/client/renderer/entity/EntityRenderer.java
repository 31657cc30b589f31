// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderer: the name-tag part of drawing an entity (names show for others, not the local player); it draws no model.
// It implements the mod's EntityRendererInvoker as the game's class does once that invoker mixin is applied: the member calls the method its @Invoker names.
package net.minecraft.client.renderer.entity;

import com.galnetec.nutecclans.mixin.client.EntityRendererInvoker;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;

public abstract class EntityRenderer<T extends Entity> implements EntityRendererInvoker {
    protected EntityRenderer() {
    }

    protected boolean shouldShowName(T entity) {
        Minecraft mc = Minecraft.getInstance();
        return mc.player == null || !entity.getUUID().equals(mc.player.getUUID());
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean nutecclans$shouldShowName(Entity entity) {
        return shouldShowName((T) entity);
    }

    /** One frame of the entity: RenderNameTagEvent, then its name tag where the event allows it (DEFAULT: when shouldShowName) and it is near enough. */
    public void render(T entity, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        Component name = entity.getDisplayName();
        TriState canRender = NeoForge.EVENT_BUS.post(new RenderNameTagEvent(entity, name, this, pose, buffers, packedLight, partialTick)).canRender();
        Minecraft mc = Minecraft.getInstance();
        // Only DEFAULT lets a tag through here, and then only with shouldShowName; in NeoForge
        // TRUE forces the tag even when shouldShowName is false, and the event's content is what
        // gets drawn.
        if (canRender.isDefault() && shouldShowName(entity) && ClientHooks.isNameplateInRenderDistance(entity, mc.getEntityRenderDispatcher().distanceToSqr(entity))) {
            mc.font.drawInBatch(name, -mc.font.width(name) / 2f, 0, 0xFFFFFFFF, false, pose.last().pose(), buffers,
                    Font.DisplayMode.NORMAL, 0, packedLight);
        }
    }
}
