package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.network.ClanGuiData;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** One tab in the clan panel, laid out and drawn by {@link ClanScreen}. */
public interface ClanTab {
    /**
     * This is used as the label whenever title(view) is not overridden.
     */
    Component title();

    /** The tab's label for this view; defaults to {@link #title()}. */
    default Component title(ClanGuiData.ClanView view) {
        return title();
    }

    /** False hides the tab entirely rather than disabling it. */
    boolean isVisible(ClanGuiData.ClanView view);

    /** Called whenever the content region is (re)laid out, including after any widget rebuild. */
    void init(ClanScreen screen, ClanGuiData.ClanView view, int x, int y, int w, int h);

    void render(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view,
                 int x, int y, int w, int h, int mouseX, int mouseY);

    /** Drawn after the tab content, so popovers can overlap it. */
    default void renderOverlay(ClanScreen screen, GuiGraphics g, ClanGuiData.ClanView view,
                                int mouseX, int mouseY) {
    }

    /**
     * Returning true stops the screen from passing the scroll on to its own handling.
     */
    default boolean mouseScrolled(ClanGuiData.ClanView view, double x, double y, double scrollY) {
        return false;
    }

    /** Offered a left click no widget took; returns true if the tab consumed it. */
    default boolean mouseClicked(ClanGuiData.ClanView view, double x, double y) {
        return false;
    }

    /** Offered before any widget sees the press, for any button. True means it was consumed. */
    default boolean mousePressed(ClanGuiData.ClanView view, double x, double y, int button) {
        return false;
    }

    /** Offered a left click before any widget sees it. True means it was consumed. */
    default boolean mouseClickedFirst(ClanGuiData.ClanView view, double x, double y) {
        return false;
    }

    default boolean mouseDragged(ClanGuiData.ClanView view, double mouseX, double mouseY) {
        return false;
    }

    /**
     * This is called on every release of any button, even when the tab saw no matching press.
     */
    default void mouseReleased(ClanGuiData.ClanView view) {
    }
}
