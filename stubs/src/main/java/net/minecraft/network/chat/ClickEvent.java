// Stand-in for the host's net.minecraft.network.chat.ClickEvent: what clicking a piece of text does.
package net.minecraft.network.chat;

import java.util.Objects;

public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action getAction() { return action; }

    public String getValue() { return value; }

    @Override
    public boolean equals(Object o) {
        return o instanceof ClickEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "ClickEvent{" + action + ", " + value + "}"; }

    /**
     * Only two actions exist here; the game's enum also has OPEN_URL, COPY_TO_CLIPBOARD and
     * others.
     */
    public enum Action {
        RUN_COMMAND, SUGGEST_COMMAND
    }
}
