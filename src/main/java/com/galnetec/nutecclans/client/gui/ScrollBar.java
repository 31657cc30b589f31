package com.galnetec.nutecclans.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/**
 * A draggable scrollbar for one scroll surface: draws the themed track + thumb
 * and converts drags/clicks on the thumb into a scroll offset.
 *
 * <p>Tabs own their own scroll offset, so this class only does the geometry and
 * drag bookkeeping: {@link #hit} claims the press, {@link #press}/{@link #drag}
 * turn the pointer into the new offset, and {@link #dragging} keeps a drag alive
 * after the cursor leaves the bar.
 */
final class ScrollBar {
    /** Slop either side of the bar so a grab doesn't have to be on-pixel. */
    private static final int HIT_PAD = 3;
    /** Smallest thumb height. */
    private static final int MIN_THUMB = 12;

    private int x, y, h, total, visible;
    private boolean dragging;
    private double grab;

    /** Anchor the bar at {@code (x, y)} spanning {@code h}, for a surface showing
     *  {@code visible} of {@code total} content units. */
    void layout(int x, int y, int h, int total, int visible) {
        this.x = x;
        this.y = y;
        this.h = h;
        this.total = total;
        this.visible = visible;
    }

    boolean active() {
        // Inactive when all content fits. An inactive bar is never hit, so it never starts a drag.
        return total > visible && h > 0;
    }

    private int maxOffset() {
        return Math.max(0, total - visible);
    }

    private int thumbH() {
        // For example, h = 100, visible = 10, total = 40 gives 25 px, never below 12. Max(1, …)
        // guards against total = 0.
        return Math.max(MIN_THUMB, h * visible / Math.max(1, total));
    }

    private int thumbY(int offset) {
        // Integer math. The offset maxOffset puts the thumb flush at the bottom.
        return y + (h - thumbH()) * offset / Math.max(1, maxOffset());
    }

    /** Does the pointer land on this bar (expanded by {@link #HIT_PAD})? */
    boolean hit(double mouseX, double mouseY) {
        // The bar is 3 px wide. With the padding, x - 3 to x + 6 counts as a hit.
        return active()
                && mouseX >= x - HIT_PAD && mouseX < x + 3 + HIT_PAD
                && mouseY >= y && mouseY < y + h;
    }

    /** True between a claiming press and its release. */
    boolean dragging() {
        return dragging;
    }

    /** Claim the press. Grabbing the thumb keeps it under the pointer; anywhere
     *  else on the track jumps it there first. Returns the new offset. */
    int press(double mouseY, int offset) {
        dragging = true;
        int ty = thumbY(offset);
        if (mouseY >= ty && mouseY < ty + thumbH()) grab = mouseY - ty;
        else {
            // Centres the thumb under the pointer, then derives the offset as a drag would.
            grab = thumbH() / 2.0;
            return drag(mouseY);
        }
        return offset;
    }

    /** Re-derive the offset for the current pointer, anchored to the grab point. */
    int drag(double mouseY) {
        int track = h - thumbH();
        // When the thumb fills the track there is nowhere to move, so the offset is 0.
        if (track <= 0) return 0;

        double fraction = (mouseY - grab - y) / track;
        // For example, track 75 and maxOffset 30: the thumb top 37.5 px down gives 0.5 × 30 =
        // offset 15.
        return Math.max(0, Math.min(maxOffset(), (int) Math.round(fraction * maxOffset())));
    }

    void release() {
        dragging = false;
    }

    void draw(GuiGraphics g, int offset) {
        Theme.scrollbar(g, x, y, h, offset, total, visible);
    }
}
