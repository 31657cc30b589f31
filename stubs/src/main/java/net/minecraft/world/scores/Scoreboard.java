// Stand-in for the host's net.minecraft.world.scores.Scoreboard: answers which objective a display slot shows; nothing here sets one, so every slot answers null.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }
}
