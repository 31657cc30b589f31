// Stand-in for the host's net.minecraft.client.gui.screens.ConfirmScreen: a title, a message and yes/no buttons that call back with the answer.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public class ConfirmScreen extends Screen {
    protected final BooleanConsumer callback;
    private final Component message;
    protected Component yesButton;
    protected Component noButton;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yesButton, Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void init() {
        int y = height / 6 + 96;
        addRenderableWidget(new Choice(width / 2 - 155, y, yesButton, () -> callback.accept(true)));
        addRenderableWidget(new Choice(width / 2 + 5, y, noButton, () -> callback.accept(false)));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFF);
        int y = 90;
        for (FormattedCharSequence line : font.split(message, width - 50)) {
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

    private static final class Choice extends AbstractButton {
        private final Runnable action;

        Choice(int x, int y, Component label, Runnable action) {
            super(x, y, 150, 20, label);
            this.action = action;
        }

        @Override
        public void onPress() {
            action.run();
        }

        @Override
        protected void updateWidgetNarration(NarrationElementOutput output) {
            defaultButtonNarrationText(output);
        }
    }
}
