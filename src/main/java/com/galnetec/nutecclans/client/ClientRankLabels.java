/*
 * Keeps a client-side map from player UUID to a rank label, filled by server payloads and emptied
 * on logout, and draws that label as an extra line above a player's name tag. handle either
 * replaces the whole map or merges entry by entry. onRenderNameTag draws only when the map has a
 * label for that player, the config option allows it and the name tag itself would be shown. The
 * label is then anchored at the name-tag attachment point and raised further when a below-name
 * scoreboard line is also visible.
 */
package com.galnetec.nutecclans.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.mixin.client.EntityRendererInvoker;
import com.galnetec.nutecclans.network.RankLabelsPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityAttachment;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.DisplaySlot;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderNameTagEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.joml.Matrix4f;

public final class ClientRankLabels {
    private static final float LINE_HEIGHT = 0.25875F;
    private static final Map<UUID, Component> LABELS = new HashMap<>();

    private ClientRankLabels() {
    }

    public static void handle(RankLabelsPayload payload, IPayloadContext context) {
        if (payload.replaceAll()) {
            LABELS.clear();
        }
        // Each Optional decides the action: a present value puts or overwrites that player's label
        // and an empty one removes it. With replaceAll the map is cleared first, so players
        // missing from the payload lose their label.
        payload.labels().forEach((id, label) -> label.ifPresentOrElse(text -> LABELS.put(id, text), () -> LABELS.remove(id)));
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        LABELS.clear();
    }

    /**
     * LOWEST priority lets this run after listeners at higher priorities, so canRender already
     * holds their decision.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderNameTag(RenderNameTagEvent event) {
        if (LABELS.isEmpty()
                || !(event.getEntity() instanceof Player player)
                || !ClanConfig.getOr(ClanConfig.SHOW_RANK_ABOVE_NAME::get, true)) {
            return;
        }
        Component label = LABELS.get(player.getUUID());
        if (label == null) {
            return;
        }

        TriState canRender = event.canRender();
        // FALSE always skips and TRUE always draws; DEFAULT defers to the entity renderer's own
        // shouldShowName check, reached through the invoker mixin.
        if (canRender.isFalse() || (canRender.isDefault() && !((EntityRendererInvoker) event.getEntityRenderer()).nutecclans$shouldShowName(player))) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        EntityRenderDispatcher dispatcher = mc.getEntityRenderDispatcher();
        // Squared distance, used both for the nameplate range check and for the below-name
        // threshold further down.
        double distance = dispatcher.distanceToSqr(player);
        if (!ClientHooks.isNameplateInRenderDistance(player, distance)) {
            return;
        }

        Vec3 nameTagPosition = player.getAttachments().getNullable(EntityAttachment.NAME_TAG, 0, player.getViewYRot(event.getPartialTick()));
        if (nameTagPosition == null) {
            return;
        }

        int lines = 1;
        // Because distance is squared, under 100 means within 10 blocks; there a below-name score
        // line also occupies a line, so the label is lifted by two LINE_HEIGHTs instead of one.
        if (distance < 100.0D && player.getScoreboard().getDisplayObjective(DisplaySlot.BELOW_NAME) != null) {
            lines = 2;
        }

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(nameTagPosition.x, nameTagPosition.y + 0.5D + LINE_HEIGHT * lines, nameTagPosition.z);
        // Turns the text plane toward the camera; the negative Y scale then makes the glyphs read
        // upright.
        pose.mulPose(dispatcher.cameraOrientation());
        pose.scale(0.025F, -0.025F, 0.025F);
        Matrix4f matrix = pose.last().pose();
        // The opacity fraction is scaled to 0–255 and shifted into the alpha byte; for example
        // 0.25 gives 63, which is 63 << 24.
        int background = (int) (mc.options.getBackgroundOpacity(0.25F) * 255.0F) << 24;
        Font font = mc.font;
        float x = -font.width(label) / 2.0F;
        // Sneaking (discrete) players get a single NORMAL pass, so their label is not see-through
        // and gets no second pass.
        boolean visible = !player.isDiscrete();
        MultiBufferSource buffers = event.getMultiBufferSource();
        int light = event.getPackedLight();
        // First pass draws text and background; when visible it uses SEE_THROUGH so it shows
        // through blocks, and the second NORMAL pass draws over it.
        font.drawInBatch(label, x, 0, 0x20FFFFFF, false, matrix, buffers, visible ? Font.DisplayMode.SEE_THROUGH : Font.DisplayMode.NORMAL, background, light);
        if (visible) {
            font.drawInBatch(label, x, 0, 0xFFFFFFFF, false, matrix, buffers, Font.DisplayMode.NORMAL, 0, light);
        }
        pose.popPose();
    }
}
