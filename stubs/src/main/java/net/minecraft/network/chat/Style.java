// Stand-in for the host's net.minecraft.network.chat.Style: colour, formats, click and hover of text; unset values inherit.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * This Style has no insertion or font values, unlike the game's Style, so those are neither kept
 * nor inherited through applyTo.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** The RGB colour, or null when unset. */
    public Integer getColor() { return color; }

    public ClickEvent getClickEvent() { return clickEvent; }

    public HoverEvent getHoverEvent() { return hoverEvent; }

    public boolean isEmpty() { return this.equals(EMPTY); }

    public Style withColor(Integer rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    public Style withColor(int rgb) { return withColor(Integer.valueOf(rgb)); }

    public Style withColor(ChatFormatting formatting) {
        return formatting == null ? this : withColor(formatting.getColor());
    }

    public Style withBold(Boolean v) { return new Style(color, v, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }

    public Style withItalic(Boolean v) { return new Style(color, bold, v, underlined, strikethrough, obfuscated, clickEvent, hoverEvent); }

    public Style withUnderlined(Boolean v) { return new Style(color, bold, italic, v, strikethrough, obfuscated, clickEvent, hoverEvent); }

    public Style withStrikethrough(Boolean v) { return new Style(color, bold, italic, underlined, v, obfuscated, clickEvent, hoverEvent); }

    public Style withObfuscated(Boolean v) { return new Style(color, bold, italic, underlined, strikethrough, v, clickEvent, hoverEvent); }

    public Style withClickEvent(ClickEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent); }

    public Style withHoverEvent(HoverEvent e) { return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e); }

    /** This style with one colour or format applied; RESET clears everything. */
    public Style applyFormat(ChatFormatting f) {
        return switch (f) {
            case RESET -> EMPTY;
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> withStrikethrough(true);
            case OBFUSCATED -> withObfuscated(true);
            default -> withColor(f.getColor());
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.applyFormat(f);
        return s;
    }

    /** This style with every unset value taken from {@code parent}. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) return parent;
        if (parent == EMPTY) return this;
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    /** Stand-in wire form: every value in order (null where unset), used by ComponentSerialization. */
    Object[] values() {
        return new Object[] {color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent};
    }

    static Style of(Object[] v) {
        return new Style((Integer) v[0], (Boolean) v[1], (Boolean) v[2], (Boolean) v[3], (Boolean) v[4],
                (Boolean) v[5], (ClickEvent) v[6], (HoverEvent) v[7]);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && java.util.Arrays.equals(s.values(), values());
    }

    @Override
    public int hashCode() { return java.util.Arrays.hashCode(values()); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Style{");
        String[] names = {"color", "bold", "italic", "underlined", "strikethrough", "obfuscated", "click", "hover"};
        Object[] v = values();
        for (int i = 0; i < v.length; i++) {
            if (v[i] != null) sb.append(sb.length() > 6 ? ", " : "").append(names[i]).append('=')
                    .append(i == 0 ? String.format("#%06X", v[i]) : v[i]);
        }
        return sb.append('}').toString();
    }
}
