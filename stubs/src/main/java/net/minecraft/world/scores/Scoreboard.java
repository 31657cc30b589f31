// Stand-in for the host's net.minecraft.world.scores.Scoreboard: the objective shown in each display slot.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.Map;

public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }
}
