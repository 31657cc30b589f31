// Stand-in for the host's net.minecraft.client.gui.narration.NarratableEntry: an element that can be narrated (only the type is used here).
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
