/*
 * A labelled on/off toggle switch drawn with Theme colours and rounded fills. Its width comes from
 * the label, each press flips the stored state and passes the new value to the callback, and each
 * frame reads that state plus hover to pick the track, knob and label colours.
 */
package com.galnetec.nutecclans.client.gui;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A basic toggle-switch—flat accent fill when on, knob slides. */
public class ThemedCheckbox extends AbstractButton {

    private static final int TRACK_W = 18;
    private static final int TRACK_H = 10;

    private boolean checked;
    private final Consumer<Boolean> onChange;

    public ThemedCheckbox(int x, int y, Component label, boolean checked, Consumer<Boolean> onChange) {
        // Height is only the track height, so the label, drawn one pixel down, shares that
        // 10-pixel row.
        super(x, y, width(label), TRACK_H, label);
        this.checked = checked;
        this.onChange = onChange;
    }

    /** Footprint: switch + gap + label. */
    public static int width(Component label) {
        return TRACK_W + 6 + Minecraft.getInstance().font.width(label);
    }

    @Override
    public void onPress() {
        // The state flips before the callback, so the consumer gets the new value: an unchecked
        // box reports true.
        checked = !checked;
        onChange.accept(checked);
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int x = getX(), y = getY();
        boolean hot = this.isHoveredOrFocused();

        // On: accent track. Off: the idle TRACK colour, brighter when hovered.
        int track = checked ? Theme.accent() : (hot ? Theme.TRACK_HOVER : Theme.TRACK);
        Theme.roundRect(g, x, y, TRACK_W, TRACK_H, TRACK_H / 2f, track);

        // The knob sits right when on (in the on-accent colour), left when off.
        float knobX = checked ? x + TRACK_W - TRACK_H / 2f : x + TRACK_H / 2f;
        int knob = checked ? Theme.onAccent() : Theme.TEXT;
        Theme.circle(g, knobX, y + TRACK_H / 2f, TRACK_H / 2f - 1.5f, knob);

        Font font = Minecraft.getInstance().font;
        g.drawString(font, getMessage(), x + TRACK_W + 6, y + 1,
                hot ? Theme.TEXT : Theme.MUTED, false);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        output.add(NarratedElementType.TITLE, getMessage());
    }
}
