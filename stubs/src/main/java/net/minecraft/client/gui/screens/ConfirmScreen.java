// Stand-in for the host's net.minecraft.client.gui.screens.ConfirmScreen: a title, a message and yes/no buttons that call back with the answer.
package net.minecraft.client.gui.screens;

import java.util.List;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    protected Component yesButton;
    protected Component noButton;
    private static final int MARGIN = 20;
    private static final int GAP = 12;
    private static final int BUTTON_WIDTH = 100;
    private static final int BUTTON_HEIGHT = 20;
    private List<FormattedCharSequence> lines = List.of();

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    /**
     * Own layout, stacked down the middle: the title a quarter of the way down, the message lines
     * (wrapped MARGIN short of each side) one line below it, and the two buttons side by side
     * GAP under the last line.
     */
    @Override
    protected void init() {
        lines = font.split(message, width - 2 * MARGIN);
        int buttonsY = messageTop() + lines.size() * font.lineHeight + GAP;
        addRenderableWidget(new Choice(width / 2 - GAP / 2 - BUTTON_WIDTH, buttonsY, yesButton, () -> callback.accept(true)));
        addRenderableWidget(new Choice(width / 2 + GAP / 2, buttonsY, noButton, () -> callback.accept(false)));
    }

    private int titleTop() {
        return height / 4;
    }

    private int messageTop() {
        return titleTop() + 2 * font.lineHeight;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, titleTop(), 0xFFFFFF);
        int y = messageTop();
        for (FormattedCharSequence line : lines) {
            graphics.drawString(font, line, width / 2 - font.width(line) / 2, y, 0xFFFFFF, true);
            y += font.lineHeight;
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            callback.accept(false);
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * A bare AbstractButton that runs the given action on press; the game's ConfirmScreen builds
     * ordinary Button widgets instead.
     */
    private static final class Choice extends AbstractButton {
        private final Runnable action;

        Choice(int x, int y, Component label, Runnable action) {
            super(x, y, BUTTON_WIDTH, BUTTON_HEIGHT, label);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }
    }
}
