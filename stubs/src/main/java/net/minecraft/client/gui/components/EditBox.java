// Stand-in for the host's net.minecraft.client.gui.components.EditBox: a one-line text field keeping its value and cursor, edited by typed keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private int highlightPos;
    private int displayPos;
    private boolean bordered = true;
    private boolean textShadow = true;
    private int textColor = 0xE0E0E0;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        moveCursorToEnd(false);
        onValueChange();
    }

    public void setMaxLength(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            onValueChange();
        }
        moveCursorTo(Math.min(cursorPos, value.length()), false);
    }

    public void setBordered(boolean bordered) {
        this.bordered = bordered;
    }

    public void setTextColor(int color) {
        this.textColor = color;
    }

    public void setTextShadow(boolean shadow) {
        this.textShadow = shadow;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Replaces the selection (or inserts at the cursor) with text, within the length limit. */
    public void insertText(String text) {
        int from = Math.min(cursorPos, highlightPos), to = Math.max(cursorPos, highlightPos);
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length() + (to - from);
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        value = value.substring(0, from) + add + value.substring(to);
        moveCursorTo(from + add.length(), false);
        onValueChange();
    }

    public void moveCursorToEnd(boolean select) {
        moveCursorTo(value.length(), select);
    }

    public void moveCursorTo(int pos, boolean select) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
        if (!select) highlightPos = cursorPos;
        // Keep the cursor inside the visible part of the text.
        if (displayPos > value.length()) displayPos = value.length();
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (font.width(value.substring(displayPos, cursorPos)) > innerWidth()) displayPos++;
    }

    private void deleteChars(int direction) {
        if (cursorPos != highlightPos) {
            insertText("");
            return;
        }
        int from = direction < 0 ? cursorPos - 1 : cursorPos;
        if (from < 0 || from >= value.length()) return;
        value = value.substring(0, from) + value.substring(from + 1);
        moveCursorTo(from, false);
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private static boolean allowed(char c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    private boolean canConsumeInput() {
        // No editable flag here; the real field also refuses input when it is set not editable.
        return visible && isFocused();
    }

    private int innerWidth() {
        return bordered ? width - 8 : width;
    }

    private int textX() {
        return bordered ? getX() + 4 : getX();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        boolean shift = (modifiers & GLFW.GLFW_MOD_SHIFT) != 0;
        // Only these keys are handled; the real field also does select-all, copy, cut, paste and
        // word-wise moves with Ctrl.
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1, shift);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1, shift);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0, shift);
            case GLFW.GLFW_KEY_END -> moveCursorToEnd(shift);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !allowed(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        String shown = value.substring(displayPos);
        // Shift is ignored here; the real field extends the selection when Shift is held.
        int at = font.plainSubstrByWidth(shown, (int) mouseX - textX()).length();
        moveCursorTo(displayPos + at, false);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, textX(), y, textColor, textShadow);
            return;
        }
        // Only the text is drawn; the real field also draws its border, cursor and selection
        // highlight.
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        if (!shown.isEmpty()) graphics.drawString(font, shown, textX(), y, textColor, textShadow);
    }
}
