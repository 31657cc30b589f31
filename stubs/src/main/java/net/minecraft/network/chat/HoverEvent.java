// Stand-in for the host's net.minecraft.network.chat.HoverEvent: what hovering over a piece of text shows.
package net.minecraft.network.chat;

import java.util.Objects;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HoverEvent e && e.action == action && Objects.equals(e.value, value);
    }

    @Override
    public int hashCode() { return Objects.hash(action, value); }

    @Override
    public String toString() { return "HoverEvent{" + action + ", " + value + "}"; }

    /**
     * Only SHOW_TEXT exists here; the game's HoverEvent also has SHOW_ITEM and SHOW_ENTITY.
     */
    public static final class Action<T> {
        public static final Action<Component> SHOW_TEXT = new Action<>("show_text");

        private final String name;

        private Action(String name) { this.name = name; }

        @Override
        public String toString() { return name; }
    }
}
