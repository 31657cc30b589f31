package com.galnetec.nutecclans.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A themed AbstractButton: primary (accent fill), secondary (translucent), danger, segment,
 *  the close ✕ or the edit pencil (borderless glyphs, muted → text colour on hover). */
public class ThemedButton extends AbstractButton {

    public enum Style {
        PRIMARY,
        SECONDARY,
        DANGER,
        /**
         * One half of a segmented two-way choice: transparent until hovered or
         * {@link #selected(boolean) selected}, at which point it paints an
         * accent wash — so a pair of SEGMENTs reads as a single segmented
         * control with a tinted active side.
         */
        SEGMENT,
        /** Borderless ✕ glyph: muted at rest, text colour on hover. */
        CLOSE,
        /** Pencil glyph: muted at rest, text colour on hover or when selected. */
        EDIT
    }

    private final Style style;
    private final Runnable onPress;
    private boolean selected;

    public ThemedButton(int x, int y, int w, int h, Component label, Style style, Runnable onPress) {
        super(x, y, w, h, label);
        this.style = style;
        this.onPress = onPress;
    }

    /** Paint the active wash for {@link Style#SEGMENT} and {@link Style#EDIT}; inert otherwise. */
    public ThemedButton selected(boolean selected) {
        this.selected = selected;
        return this;
    }

    @Override
    public void onPress() {
        // The callback is run directly, so it must not be null.
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // A disabled button never shows hover or focus styling.
        boolean hot = this.active && this.isHoveredOrFocused();
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();
        Font font = Minecraft.getInstance().font;

        // EDIT and CLOSE return early. They skip the disabled styling and label below, and draw
        // only their glyph.
        if (style == Style.EDIT) {
            // Selected gets an accent wash, hover a surface wash.
            if (selected) {
                Theme.roundRect(g, x, y, w, h, 3, Theme.accent(0x33));
            } else if (hot) {
                Theme.roundRect(g, x, y, w, h, 3, Theme.SURFACE_HOVER);
            }
            drawPencil(g, x + w / 2f, y + h / 2f,
                    selected || hot ? Theme.TEXT : Theme.MUTED);
            return;
        }

        if (style == Style.CLOSE) {
            if (hot) Theme.roundRect(g, x, y, w, h, 4, Theme.SURFACE_HOVER);
            drawCross(g, x + w / 2f, y + h / 2f, 3.5f, hot ? Theme.TEXT : Theme.MUTED);
            return;
        }

        int fill;
        int textColor;
        switch (style) {
            case PRIMARY -> {
                fill = hot ? Theme.lighten(Theme.accent(), 24) : Theme.accent();
                textColor = Theme.onAccent();
            }
            case DANGER -> {
                fill = hot ? Theme.lighten(Theme.DANGER, 20) : Theme.DANGER;
                textColor = 0xFFFFFFFF;
            }
            case SEGMENT -> {
                // No resting box: the active wash reads as "filled", the hover
                // wash as "surface".
                fill = selected ? Theme.accent(0x30) : hot ? Theme.SURFACE_HOVER : 0;
                // Active and hover use TEXT, rest MUTED.
                textColor = selected ? Theme.TEXT : hot ? Theme.TEXT : Theme.MUTED;
            }
            // Covers SECONDARY, along with any style that has no branch of its own.
            default -> {
                fill = hot ? Theme.OVERLAY_HOVER : Theme.OVERLAY;
                textColor = Theme.TEXT;
            }
        }
        // Disabled overrides every fill style, including an accent-washed selected segment.
        if (!this.active) {
            fill = Theme.OVERLAY;
            textColor = Theme.FAINT;
        }
        // Zero alpha means no box at all. A resting, unselected SEGMENT draws only its label.
        if ((fill >>> 24) != 0) {
            // A segmented control is a pill: its radius is the half-height, so
            // the two halves read as one object rather than two loose buttons.
            Theme.roundRect(g, x, y, w, h,
                    style == Style.SEGMENT ? h / 2f : Theme.RADIUS_SMALL, fill);
        }

        Component label = getMessage();
        // Centring assumes 8 px tall glyphs, nudged down 1 px. With h=20 the text sits at y+7.
        g.drawString(font, label,
                x + (w - font.width(label)) / 2,
                y + (h - 8) / 2 + 1, textColor, false);
    }

    /**
     * A 45° pencil built from dots: a body running from the upper right toward the
     * lower left, a translucent end dot at the top right, and a tapering point at
     * the bottom left.
     */
    private static void drawPencil(GuiGraphics g, float cx, float cy, int argb) {
        // Body, upper right to lower left.
        for (int i = 0; i <= 10; i++) {
            float k = i / 10f;
            // k runs 0 to 1 over 11 dots, so the body spans from (+3.4, -3.4) to (-1.2, +1.2)
            // around the centre.
            float px = cx + 3.4f - k * 4.6f;
            float py = cy - 3.4f + k * 4.6f;
            Theme.circle(g, px, py, 1.15f, argb);
        }
        // Translucent end dot at the top right.
        Theme.circle(g, cx + 3.9f, cy - 3.9f, 0.90f, (argb & 0xFFFFFF) | 0x99000000);
        // Tapering point at the bottom left.
        Theme.circle(g, cx - 1.9f, cy + 1.9f, 0.75f, argb);
        // The point dots shrink toward the tip to suggest the taper.
        Theme.circle(g, cx - 2.7f, cy + 2.7f, 0.45f, argb);
        Theme.circle(g, cx - 3.3f, cy + 3.3f, 0.30f, argb);
    }

    /** A ✕ drawn as two diagonal dot strokes. */
    private static void drawCross(GuiGraphics g, float cx, float cy, float half, int argb) {
        int steps = 14;
        float dot = 0.55f;
        for (int i = 0; i <= steps; i++) {
            // t steps evenly from -half to +half. With half=3.5 and 14 steps the dots are 0.5 px
            // apart and overlap into a stroke.
            float t = -half + (2 * half) * i / steps;
            Theme.circle(g, cx + t, cy + t, dot, argb);   // \
            Theme.circle(g, cx + t, cy - t, dot, argb);   // /
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
