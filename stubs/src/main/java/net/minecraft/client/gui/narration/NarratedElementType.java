// Stand-in for the host's net.minecraft.client.gui.narration.NarratedElementType: the kinds of narrated text.
package net.minecraft.client.gui.narration;

public enum NarratedElementType {
    TITLE,
    USAGE
}
