// Stand-in for the host's net.minecraft.util.FormattedCharSink: receives styled characters.
package net.minecraft.util;

@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, net.minecraft.network.chat.Style style, int codePoint);
}
