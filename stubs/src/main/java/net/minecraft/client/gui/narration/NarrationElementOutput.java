// Stand-in for the host's net.minecraft.client.gui.narration.NarrationElementOutput: collects what an element narrates.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface NarrationElementOutput {
    void add(NarratedElementType type, Component contents);
}
