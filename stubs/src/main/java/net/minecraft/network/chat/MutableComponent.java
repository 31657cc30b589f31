// Stand-in for the host's net.minecraft.network.chat.MutableComponent: a component that can be styled in place and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    /** Literal text when {@code text} is not null, else a translation of {@code key}. */
    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    /** Stand-in accessors used by ComponentSerialization. */
    String text() { return text; }

    String key() { return key; }

    String fallback() { return fallback; }

    Object[] args() { return args; }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    /** This component's own text (no siblings), translated and filled in. */
    public String ownText() {
        return text != null ? text : fill(template(), args);
    }

    private String template() {
        Language lang = Language.getInstance();
        return fallback != null ? lang.getOrDefault(key, fallback) : lang.getOrDefault(key);
    }

    /** Fills %s, %n$s and %% in {@code template}; a missing argument shows as nothing. */
    static String fill(String template, Object[] args) {
        StringBuilder all = new StringBuilder();
        fill(template, args, p -> all.append(p instanceof Component c ? c.getString() : String.valueOf(p)));
        return all.toString();
    }

    /** Hands the template's text runs (Strings) and its arguments, in order, to {@code pieces}. */
    private static void fill(String template, Object[] args, java.util.function.Consumer<Object> pieces) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                continue;
            }
            char d = template.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                pieces.accept(out.toString());
                out.setLength(0);
                pieces.accept(arg(args, next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
                if (j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                    pieces.accept(out.toString());
                    out.setLength(0);
                    pieces.accept(arg(args, Integer.parseInt(template.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        pieces.accept(out.toString());
    }

    /**
     * An argument index out of range gives an empty string here; the game's translatable contents
     * treat it as a format error and show the translated text unfilled instead.
     */
    private static Object arg(Object[] args, int index) {
        return index < 0 || index >= args.length ? "" : args[index];
    }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(ownText());
        for (Component s : siblings) sb.append(s.getString());
        return sb.toString();
    }

    /** Hands each piece of text with its effective style (inherited from {@code parent}) to {@code out}; a translation's arguments keep their own styles. */
    public void visit(BiConsumer<String, Style> out, Style parent) {
        Style effective = style.applyTo(parent);
        if (text != null) out.accept(text, effective);
        else fill(template(), args, p -> {
            if (p instanceof MutableComponent m) m.visit(out, effective);
            else if (p instanceof Component c) out.accept(c.getString(), c.getStyle().applyTo(effective));
            else out.accept(String.valueOf(p), effective);
        });
        for (Component s : siblings) {
            if (s instanceof MutableComponent m) m.visit(out, effective);
            else out.accept(s.getString(), s.getStyle().applyTo(effective));
        }
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = plainCopy();
        c.siblings.addAll(siblings);
        c.style = style;
        return c;
    }

    @Override
    public MutableComponent plainCopy() {
        return new MutableComponent(text, key, fallback, args);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(m.text, text) && Objects.equals(m.key, key)
                && Objects.equals(m.fallback, fallback) && Arrays.equals(m.args, args)
                && m.style.equals(style) && m.siblings.equals(siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, key, Arrays.hashCode(args), style, siblings); }

    @Override
    public String toString() {
        String own = text != null ? "literal{" + text + "}" : "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
        return own + (style.isEmpty() ? "" : "[" + style + "]") + (siblings.isEmpty() ? "" : siblings.toString());
    }
}
