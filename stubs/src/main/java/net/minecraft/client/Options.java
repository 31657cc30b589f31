// Stand-in for the host's net.minecraft.client.Options: the registered key mappings and the text background settings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class Options {
    /**
     * A list here; the real Options hold an array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>();
    public boolean backgroundForChatOnly = true;
    public double textBackgroundOpacity = 0.5;

    public float getBackgroundOpacity(float fallback) {
        return backgroundForChatOnly ? fallback : (float) textBackgroundOpacity;
    }
}
