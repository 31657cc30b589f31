package com.galnetec.nutecclans.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** The one visual language every screen speaks. All color reads go through here. */
public final class Theme {

    // Mutable on purpose: setBackground swaps the whole palette to match the chosen
    // background, and every widget reads these fields on every frame.
    public static int TEXT;          // primary
    public static int MUTED;         // secondary
    public static int FAINT;         // tertiary
    public static int GOOD;
    public static int BAD;

    public static int PANEL;
    /** Panel rim. */
    public static int PANEL_EDGE;

    public static int SURFACE;       // list rows, cards
    public static int SURFACE_HOVER;
    public static int LINE;          // hairlines
    public static int OVERLAY;       // idle secondary button
    public static int OVERLAY_HOVER;
    public static int TRACK;         // idle toggle track
    public static int TRACK_HOVER;   // hovered toggle track
    public static int SCROLL_THUMB;
    public static int OFFLINE_DOT;   // offline-member presence dot
    public static int MENU_BG;       // context-menu body
    public static int MENU_EDGE;     // context-menu rim

    /** Fill of the danger button style. */
    public static final int DANGER   = 0xFFDC4B4B;

    public static final int RADIUS       = 8; // panels
    public static final int RADIUS_SMALL = 5; // cards, buttons

    // The accent is a field, not a constant: setAccent swaps it live to re-skin the screen.
    private static int accent = 0xFFFFFF;

    private static int background = 0x171A20;
    /** {@code true} when the background is bright enough that text must be dark. */
    private static boolean light;

    static {
        // Runs once at class load so every palette field holds a real colour before any widget
        // reads it; 242 leaves the panel slightly translucent.
        setBackground(0x171A20, 242);
    }

    private Theme() {}

    /** Set the live accent. */
    public static void setAccent(int rgb) { accent = rgb & 0xFFFFFF; }

    /**
     * Set the panel background and its alpha (clamped to 0–255), and switch every palette
     * colour to its light- or dark-background variant by the background's luminance.
     */
    public static void setBackground(int rgb, int alpha) {
        background = rgb & 0xFFFFFF;
        // Luminance above 150 of 255 counts as a light background and selects dark text. The
        // default 0x171A20 scores 25, so it uses the dark-background set.
        light = luminance(background) > 150;
        // Out-of-range alpha is clamped rather than wrapped, so 300 becomes 255 and -5 becomes 0
        // before it is shifted into the top byte.
        int a = Math.max(0, Math.min(255, alpha));
        PANEL = a << 24 | background;
        if (light) {
            TEXT = 0xFF111827; MUTED = 0xFF4B5563; FAINT = 0xFF8A93A3;
            GOOD = 0xFF15803D; BAD = 0xFFC81E1E;
            PANEL_EDGE = 0x26000000; SURFACE = 0x0F000000; SURFACE_HOVER = 0x1A000000;
            LINE = 0x16000000; OVERLAY = 0x14000000; OVERLAY_HOVER = 0x22000000;
            TRACK = 0x26000000; TRACK_HOVER = 0x36000000; SCROLL_THUMB = 0x40000000;
            OFFLINE_DOT = 0xFFB4BAC4;
            // The menu body is 0xFA, almost opaque, and nudged 5% toward black so it separates
            // from a light panel behind it.
            MENU_BG = 0xFA000000 | mix(background, 0x000000, 0.05f); MENU_EDGE = 0x30000000;
        } else {
            TEXT = 0xFFF1F3F6; MUTED = 0xFFA3AAB6; FAINT = 0xFF6B7280;
            GOOD = 0xFF4ADE80; BAD = 0xFFF87171;
            PANEL_EDGE = 0x22FFFFFF; SURFACE = 0x0CFFFFFF; SURFACE_HOVER = 0x14FFFFFF;
            LINE = 0x12FFFFFF; OVERLAY = 0x18FFFFFF; OVERLAY_HOVER = 0x26FFFFFF;
            TRACK = 0x2EFFFFFF; TRACK_HOVER = 0x40FFFFFF; SCROLL_THUMB = 0x40FFFFFF;
            OFFLINE_DOT = 0xFF4B5160;
            // On dark backgrounds the menu body is lifted 6% toward white instead.
            MENU_BG = 0xFA000000 | mix(background, 0xFFFFFF, 0.06f); MENU_EDGE = 0x30FFFFFF;
        }
    }

    /** Whether the background is bright (text uses its dark variant). */
    public static boolean isLight() { return light; }

    /** The background as an opaque colour. */
    public static int backgroundOpaque() {
        return 0xFF000000 | background;
    }

    public static int accent() { return 0xFF000000 | accent; }

    /** The accent at a given alpha, e.g. faint washes. */
    public static int accent(int alpha) { return (alpha << 24) | accent; }

    /** Text colour readable on an accent fill: near-black on a bright accent, white otherwise. */
    public static int onAccent() {
        // Uses the same 150 cut-off as the background test, so text on an accent fill flips at the
        // same brightness.
        return luminance(accent) > 150 ? 0xFF111317 : 0xFFFFFFFF;
    }

    /** The accent as a text colour, darkened or lightened so it stays readable on the panel. */
    public static int accentText() {
        if (light) {
            // On a light panel a bright accent is mixed halfway to black. Pure yellow (luminance
            // 225) becomes 0x7F7F00.
            return luminance(accent) > 150 ? 0xFF000000 | mix(accent, 0x000000, 0.5f) : accent();
        }
        // On a dark panel only a very dark accent (below 90) is lifted 45% toward white. Mid-range
        // accents are used unchanged.
        return luminance(accent) < 90 ? 0xFF000000 | mix(accent, 0xFFFFFF, 0.45f) : accent();
    }

    /** Left-aligned unshadowed text. */
    public static void text(GuiGraphics g, Font font, Component text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    /** Left-aligned unshadowed text. */
    public static void text(GuiGraphics g, Font font, String text, int x, int y, int color) {
        g.drawString(font, text, x, y, color, false);
    }

    /** Text centred on {@code cx}. */
    public static void centered(GuiGraphics g, Font font, Component text, int cx, int y, int color) {
        g.drawString(font, text, cx - font.width(text) / 2, y, color, false);
    }

    /** Text ending at {@code right}. */
    public static void rightAligned(GuiGraphics g, Font font, Component text, int right, int y, int color) {
        g.drawString(font, text, right - font.width(text), y, color, false);
    }

    /** Text wrapped to {@code width}, one drawString per line. Returns the y below the last line. */
    public static int wrapped(GuiGraphics g, Font font, Component text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.split(text, width)) {
            g.drawString(font, line, x, y, color, false);
            // Each wrapped line advances by the font line height plus 2 px of leading.
            y += font.lineHeight + 2;
        }
        return y;
    }

    /** Truncate a string to a pixel budget with an ellipsis — for names/values that
     *  must not overrun a fixed column. */
    public static String fit(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) return text;
        // The budget never goes negative. If maxWidth is narrower than "..." the result is just
        // the ellipsis, which can still exceed maxWidth.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /** Elevated panel: a soft drop shadow under a 1px rim, with the fill inset inside the rim. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Drawn at the GUI scale's physical-pixel grid. The shadow is a halo of tinted
        // rings, offset below the panel so it reads as depth.
        int s = scale();
        begin(g, s);
        int px = x * s, py = y * s, pw = w * s, ph = h * s;
        int r = RADIUS * s;
        // Ring alpha fades with distance; rings are stepped by half the scale so a wide
        // shadow stays a handful of fills.
        int spread = 10 * s / 2;
        for (int i = spread; i >= 1; i -= Math.max(1, s / 2)) {
            // Inner rings are darkest. With spread 10, i=1 gives f=10/11 and alpha 20, while i=10
            // gives f=1/11 and alpha 2.
            double f = 1.0 - (double) i / (spread + 1);
            int a = (int) (0x16 * f);
            // Rings are painted from the outermost inward and shifted down 2 GUI px. Each ring's
            // radius grows with its inset so the corners stay concentric.
            roundRectPx(g, px - i, py - i + 2 * s, pw + i * 2, ph + i * 2, r + i, a << 24);
        }
        // The rim is a full rounded rect. The fill drawn next covers all but its outer physical
        // pixel, and with a translucent PANEL the rim tint shows through beneath.
        roundRectPx(g, px, py, pw, ph, r, PANEL_EDGE);
        roundRectPx(g, px + 1, py + 1, pw - 2, ph - 2, r - 1, PANEL);
        end(g);
    }

    /** Flat card / list-row. */
    public static void surface(GuiGraphics g, int x, int y, int w, int h) {
        roundRect(g, x, y, w, h, RADIUS_SMALL, SURFACE);
    }

    /** 1px hairline rule. */
    public static void divider(GuiGraphics g, int x, int y, int w) {
        int s = scale();
        begin(g, s);
        // The hairline is one physical pixel thick, not one GUI pixel, so it stays thin at every
        // GUI scale.
        g.fill(x * s, y * s, (x + w) * s, y * s + 1, LINE);
        end(g);
    }

    /** Tertiary column label. */
    public static void label(GuiGraphics g, Font font, Component text, int x, int y) {
        text(g, font, text, x, y, FAINT);
    }

    /** Pointer hover fill for click-row surfaces. */
    public static void rowHover(GuiGraphics g, int x, int y, int w, int h) {
        roundRect(g, x, y, w, h, 4, SURFACE_HOVER);
    }

    /** A thin rounded scrollbar; paints nothing when the content fits. */
    public static void scrollbar(GuiGraphics g, int x, int y, int h, int offset, int total, int visible) {
        // Returning here also keeps total above zero for the division on the next line.
        if (total <= visible) return;
        // The thumb is never shorter than 12 GUI px. For h=100, visible=50 and total=500, the
        // proportional 10 is raised to 12.
        int thumbH = Math.max(12, h * visible / total);
        // offset is expected in 0..total-visible. An offset of total-visible puts the thumb flush
        // with the bottom of the track.
        int thumbY = y + (h - thumbH) * offset / Math.max(1, total - visible);
        roundRect(g, x, thumbY, 3, thumbH, 1.5f, SCROLL_THUMB);
    }

    /** Filled dot, e.g. a presence indicator. */
    public static void dot(GuiGraphics g, float cx, float cy, float r, int argb) {
        circle(g, cx, cy, r, argb);
    }

    // ── Rounded shapes ──────────────────────────────────────────────────────
    //
    // GuiGraphics has no rounded primitive, so corners are built by hand from
    // scanline fills at the GUI scale's physical-pixel grid.

    /** Physical pixels per GUI pixel — the grid the rounded fills are drawn on. */
    public static int scale() {
        // A fractional GUI scale is truncated, and anything below 1 is treated as 1, so fills
        // always land on whole physical pixels.
        return Math.max(1, (int) Minecraft.getInstance().getWindow().getGuiScale());
    }

    /** Scale the pose by 1/guiScale so that the following fills are in physical pixels. */
    private static void begin(GuiGraphics g, int s) {
        PoseStack pose = g.pose();
        // Every begin must be paired with end. An unbalanced push leaves later drawing scaled.
        pose.pushPose();
        pose.scale(1.0f / s, 1.0f / s, 1.0f);
    }

    private static void end(GuiGraphics g) {
        g.pose().popPose();
    }

    /** Fill a rounded rectangle at GUI-pixel coordinates. */
    public static void roundRect(GuiGraphics g, float x, float y, float w, float h, float r, int argb) {
        int s = scale();
        begin(g, s);
        roundRectPx(g, Math.round(x * s), Math.round(y * s),
                Math.round(w * s), Math.round(h * s), Math.round(r * s), argb);
        end(g);
    }

    /** Filled circle at GUI-pixel coordinates — a full-radius round rect. */
    public static void circle(GuiGraphics g, float cx, float cy, float r, int argb) {
        roundRect(g, cx - r, cy - r, r * 2, r * 2, r, argb);
    }

    /** Integer-pixel rounded-rect fill, corners AA'd by per-row coverage. Radius is
     *  clamped to the rect. */
    private static void roundRectPx(GuiGraphics g, int x, int y, int w, int h, int r, int argb) {
        if (w <= 0 || h <= 0) return;
        // The radius is capped at half the shorter side, so corners from opposite edges never
        // overlap.
        r = Math.max(0, Math.min(r, Math.min(w, h) / 2));
        if (r == 0) {
            g.fill(x, y, x + w, y + h, argb);
            return;
        }
        // Straight middle band only. The top and bottom r rows are drawn row by row in the loop.
        if (h - 2 * r > 0) g.fill(x, y + r, x + w, y + h - r, argb);
        int alpha = argb >>> 24, rgb = argb & 0xFFFFFF;
        for (int i = 0; i < r; i++) {
            // Each row is sampled at its vertical centre, hence the 0.5.
            double dy = r - i - 0.5;
            // Horizontal inset of the circle edge in this row. For r=4, row 0 gives dy=3.5 and
            // inset≈2.06, so full=3 and coverage≈0.94.
            double inset = r - Math.sqrt(Math.max(0.0, (double) r * r - dy * dy));
            int full = (int) Math.ceil(inset);
            double coverage = full - inset;
            int top = y + i, bottom = y + h - 1 - i;
            if (x + full < x + w - full) {
                g.fill(x + full, top, x + w - full, top + 1, argb);
                // Skipped when both rows coincide, so a translucent colour is never painted twice
                // on one row.
                if (bottom != top) g.fill(x + full, bottom, x + w - full, bottom + 1, argb);
            }
            // Edge pixels under 3% coverage are dropped. full>0 keeps the edge pixel from being
            // drawn left of x.
            if (full > 0 && coverage > 0.03) {
                // The edge pixel keeps the fill's RGB, with its alpha scaled by how much of the
                // pixel the curve covers.
                int edge = ((int) Math.round(alpha * coverage)) << 24 | rgb;
                g.fill(x + full - 1, top, x + full, top + 1, edge);
                g.fill(x + w - full, top, x + w - full + 1, top + 1, edge);
                if (bottom != top) {
                    g.fill(x + full - 1, bottom, x + full, bottom + 1, edge);
                    g.fill(x + w - full, bottom, x + w - full + 1, bottom + 1, edge);
                }
            }
        }
    }

    /** Linear blend of two opaque colours (t=0 → a, t=1 → b). */
    private static int mix(int a, int b, float t) {
        // Channels are truncated and alpha is dropped, so callers OR in their own alpha.
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return r << 16 | g << 8 | bl;
    }

    /** Perceived luminance 0–255 of an opaque RRGGBB int. */
    public static int luminance(int rgb) {
        return (((rgb >> 16) & 0xFF) * 299 + ((rgb >> 8) & 0xFF) * 587 + (rgb & 0xFF) * 114) / 1000;
    }

    /** A colour brightened by {@code amount} per channel (for hover/active fills). */
    public static int lighten(int argb, int amount) {
        // Alpha is kept as is, and each colour channel saturates at 0xFF instead of carrying into
        // the next channel.
        int a = argb >>> 24;
        int r = Math.min(0xFF, ((argb >> 16) & 0xFF) + amount);
        int g = Math.min(0xFF, ((argb >> 8) & 0xFF) + amount);
        int b = Math.min(0xFF, (argb & 0xFF) + amount);
        return a << 24 | r << 16 | g << 8 | b;
    }

}
