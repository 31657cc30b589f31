// Stand-in for the host's net.minecraft.ChatFormatting: the chat colours the mod uses and the text formats.
package net.minecraft;

/**
 * Lacks BLACK, DARK_RED and other colours of the real enum.
 */
public enum ChatFormatting {
    GOLD('6', 0xFFAA00), GRAY('7', 0xAAAAAA),
    DARK_GRAY('8', 0x555555), GREEN('a', 0x55FF55), AQUA('b', 0x55FFFF),
    RED('c', 0xFF5555), YELLOW('e', 0xFFFF55), WHITE('f', 0xFFFFFF),
    OBFUSCATED('k', null), BOLD('l', null), STRIKETHROUGH('m', null), UNDERLINE('n', null), ITALIC('o', null),
    RESET('r', null);

    private final char code;
    private final Integer color;

    ChatFormatting(char code, Integer color) {
        this.code = code;
        this.color = color;
    }

    /** The RGB colour, or null for formats and RESET. */
    public Integer getColor() { return color; }

    @Override
    public String toString() { return "\u00a7" + code; }
}
