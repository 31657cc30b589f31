// Stand-in for the host's net.minecraft.client.gui.components.MultiLineEditBox: a multi-line text area with a character limit, edited by typed keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

public class MultiLineEditBox extends AbstractWidget {
    private static final int PADDING = 4;

    private final Font font;
    private final Component placeholder;
    private String value = "";
    private int cursor;
    private int characterLimit = Integer.MAX_VALUE;
    private Consumer<String> valueListener = v -> {
    };

    public MultiLineEditBox(Font font, int x, int y, int width, int height, Component placeholder, Component message) {
        super(x, y, width, height, message);
        this.font = font;
        this.placeholder = placeholder;
    }

    public void setCharacterLimit(int limit) {
        if (limit < 0) throw new IllegalArgumentException("Character limit cannot be negative");
        characterLimit = limit;
    }

    public void setValueListener(Consumer<String> listener) {
        valueListener = listener;
    }

    public void setValue(String text) {
        value = text.length() > characterLimit ? text.substring(0, characterLimit) : text;
        cursor = value.length();
        valueListener.accept(value);
    }

    private void insert(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (c == '\n' || (c >= ' ' && c != 127 && c != '\u00a7')) clean.append(c);
        int room = Math.max(0, characterLimit - value.length());
        String add = clean.length() > room ? clean.substring(0, room) : clean.toString();
        value = value.substring(0, cursor) + add + value.substring(cursor);
        cursor += add.length();
        valueListener.accept(value);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> insert("\n");
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    valueListener.accept(value);
                }
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    valueListener.accept(value);
                }
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            // Home and End go to the ends of the whole text here; the real box goes to the ends of
            // the cursor's line, and to the text's ends only with Ctrl.
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!visible || !isFocused() || c < ' ' || c == 127 || c == '\u00a7') return false;
        insert(Character.toString(c));
        return true;
    }

    /**
     * Draws nothing here; the real box draws its border and background.
     */
    protected void renderBackground(GuiGraphics graphics) {
    }

    protected void renderDecorations(GuiGraphics graphics) {
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics);
        int x = getX() + PADDING, y = getY() + PADDING;
        if (value.isEmpty() && !isFocused()) {
            for (FormattedCharSequence line : font.split(placeholder, width - PADDING * 2)) {
                if (y + font.lineHeight > getY() + height) break;
                graphics.drawString(font, line, x, y, 0xCCCCCC, false);
                y += font.lineHeight;
            }
        } else {
            for (FormattedCharSequence line : font.split(Component.literal(value), width - PADDING * 2)) {
                // Lines below the box are dropped, with no scrolling; the real box scrolls to keep
                // the cursor in view.
                if (y + font.lineHeight > getY() + height) break;
                graphics.drawString(font, line, x, y, 0xE0E0E0, false);
                y += font.lineHeight;
            }
        }
        renderDecorations(graphics);
    }
}
