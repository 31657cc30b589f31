// Stand-in for the host's net.minecraft.network.chat.Component: chat text (literal or translatable) with a style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;

public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** The whole text, translatable keys resolved through Language. */
    @Override
    String getString();

    /** A mutable copy with the same contents, style and siblings. */
    MutableComponent copy();

    /** A mutable copy with the same contents only. */
    MutableComponent plainCopy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
