/*
 * Opens a centred pop-up editor over a parent screen, built from a MultiLineEditBox whose own
 * background and decorations are suppressed so the themed panel shows instead. The text lives in
 * value and is updated by the box's listener; Save hands it to onSave and returns to the parent,
 * while Cancel or close return without calling it. The line cap comes from lines(...) when
 * positive, otherwise from config with 12 passed as the default, and is enforced by cutting off
 * extra lines on every change. lines and saveLabel are read in init, so they must be set before
 * the screen is shown.
 */
package com.galnetec.nutecclans.client.gui;

import com.galnetec.nutecclans.config.ClanConfig;

import java.util.Arrays;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The centred pop-up used to edit longer text — a themed panel with its own
 * large box, a character counter, and Save / Cancel.
 */
public class TextEditScreen extends Screen {
    private static final int W = 320;
    private static final int H = 176;

    private final Screen parent;
    private final Component hint;
    private final int maxChars;
    private final Consumer<String> onSave;
    /** Visible-line cap; -1 = use the configured maximum (multi-line text). */
    private int lines = -1;
    private Component saveLabel = Component.translatable("nutecclans.gui.ranks.save");
    /**
     * Current text, kept across re-inits such as a resize, because init refills the new box from
     * it.
     */
    private String value;

    private int left, top;

    public TextEditScreen(Screen parent, Component title, Component hint, String initial, int maxChars,
                          Consumer<String> onSave) {
        super(title);
        this.parent = parent;
        this.hint = hint;
        this.value = initial;
        this.maxChars = maxChars;
        this.onSave = onSave;
    }

    /** Cap visible lines (1 = single-line). Lines beyond it are dropped. */
    public TextEditScreen lines(int lines) {
        this.lines = lines;
        return this;
    }

    public TextEditScreen saveLabel(Component label) {
        this.saveLabel = label;
        return this;
    }

    private int lineLimit() {
        // Any non-positive cap falls back to the configured maximum; lines(1) gives a single-line
        // editor.
        return lines > 0 ? lines : maxLines();
    }

    @Override
    protected void init() {
        // Centres the fixed 320 by 176 panel on the current window.
        left = (width - W) / 2;
        top = (height - H) / 2;

        int limit = lineLimit();
        // The box is inset 18 px, inside the surface drawn at 14 px in renderBackground; the empty
        // overrides leave only that themed surface visible.
        MultiLineEditBox box = new MultiLineEditBox(font, left + 18, top + 40, W - 36, H - 84, hint, title) {
            @Override
            protected void renderBackground(GuiGraphics graphics) {}
            @Override
            protected void renderDecorations(GuiGraphics graphics) {}
        };
        box.setCharacterLimit(maxChars);
        box.setValue(value);
        // Keep the box to `limit` lines: truncate any text that goes beyond.
        box.setValueListener(v -> {
            // The -1 limit keeps trailing empty pieces, so a trailing newline counts as a line:
            // with limit 1, "ab\n" splits into ["ab", ""] and is cut back to "ab".
            String[] split = v.split("\n", -1);
            if (split.length > limit) {
                // The return skips storing the over-long text in value.
                box.setValue(String.join("\n", Arrays.copyOf(split, limit)));
                return;
            }
            value = v;
        });
        addRenderableWidget(box);
        setInitialFocus(box);

        addRenderableWidget(new ThemedButton(left + W - 14 - 84, top + H - 32, 84, 20, saveLabel,
                ThemedButton.Style.PRIMARY, () -> {
                    onSave.accept(value);
                    minecraft.setScreen(parent);
                }));
        addRenderableWidget(new ThemedButton(left + W - 14 - 84 - 6 - 84, top + H - 32, 84, 20,
                Component.translatable("gui.cancel"), ThemedButton.Style.SECONDARY, this::onClose));
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        Theme.panel(g, left, top, W, H);
        Theme.surface(g, left + 14, top + 36, W - 28, H - 76);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        Theme.text(g, font, title, left + 14, top + 14, Theme.TEXT);
        Component counter = Component.literal(value.length() + " / " + maxChars);
        // The count turns to the BAD colour if the text length exceeds maxChars.
        Theme.rightAligned(g, font, counter, left + W - 14, top + 14,
                value.length() > maxChars ? Theme.BAD : Theme.FAINT);

        // A single-line editor shows the optional hint; otherwise the footer states the line cap.
        Component footer = lineLimit() == 1
                ? Component.translatable("nutecclans.gui.edit.hint_optional")
                : Component.translatable("nutecclans.gui.edit.hint_lines", lineLimit());
        Theme.text(g, font, footer, left + 14, top + H - 26, Theme.FAINT);
    }

    private static int maxLines() {
        return ClanConfig.getOr(ClanConfig.TEXT_MAX_LINES::get, 12);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a single-player game running while the editor is open.
        return false;
    }
}
