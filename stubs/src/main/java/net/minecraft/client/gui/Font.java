// Stand-in for the host's net.minecraft.client.gui.Font: every character is 6 px wide, lines are 9 px high; wraps at spaces.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

public class Font {
    public static final int CHAR_WIDTH = 6;

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH
    }

    public final int lineHeight = 9;
    /** Host side: the strings drawn into the world (name tags) with drawInBatch, in order. */
    public final List<String> drawnInBatch = new ArrayList<>();

    public int width(String text) {
        // Every code point counts 6 px, § formatting codes included; the real font measures each
        // glyph and skips formatting codes.
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    /** The longest start of text no wider than maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        if (text.codePointCount(0, text.length()) <= chars) return text;
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }

    /** Wraps at spaces (and newlines) to lines no wider than maxWidth; longer words are cut. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        int max = Math.max(1, maxWidth / CHAR_WIDTH);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String para : text.getString().split("\n", -1)) {
            int pos = 0;
            do {
                if (para.length() - pos <= max) {
                    lines.add(sequence(para.substring(pos)));
                    break;
                }
                int cut = para.lastIndexOf(' ', pos + max);
                if (cut > pos) {
                    lines.add(sequence(para.substring(pos, cut)));
                    pos = cut + 1;
                } else {
                    lines.add(sequence(para.substring(pos, pos + max)));
                    pos += max;
                }
            } while (pos < para.length());
        }
        return lines;
    }

    public int drawInBatch(Component text, float x, float y, int color, boolean shadow, Matrix4f matrix,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        drawnInBatch.add(text.getString());
        return (int) x + width(text);
    }

    /** Host side: a plain string as a sequence of characters. */
    public static FormattedCharSequence sequence(String text) {
        // Style is always null here, so colours and formats are lost; the real font keeps each
        // character's style.
        return sink -> {
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!sink.accept(i, null, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    /** Host side: the characters of a sequence as a plain string. */
    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((pos, style, cp) -> {
            out.appendCodePoint(cp);
            return true;
        });
        return out.toString();
    }
}
