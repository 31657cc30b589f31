// Stand-in for the host's net.minecraft.util.FormattedCharSequence: styled characters handed to a sink, in order.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Feeds each character to {@code sink}; false when the sink stopped early. */
    boolean accept(FormattedCharSink sink);
}
