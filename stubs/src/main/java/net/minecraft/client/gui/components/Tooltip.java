// Stand-in for the host's net.minecraft.client.gui.components.Tooltip: the text shown while a widget is hovered.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip create(Component message) {
        return new Tooltip(message);
    }

    /** Host side: the tooltip's text. */
    public Component message() {
        return message;
    }
}
