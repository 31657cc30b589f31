// Stand-in for the host's net.minecraft.world.scores.Scoreboard: objectives by name and the one shown in each display slot.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);

    /** Stand-in for the host's longer addObjective: criteria, render type and number format are not kept. */
    public Objective addObjective(String name, Component displayName) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(name, displayName);
        objectives.put(name, objective);
        return objective;
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayed.remove(slot);
        else displayed.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayed.get(slot);
    }
}
