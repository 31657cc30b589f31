// Stand-in for the host's net.minecraft.client.gui.narration.NarratableEntry: an element that can describe itself for narration.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
    void updateNarration(NarrationElementOutput output);
}
