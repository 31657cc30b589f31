// Stand-in for the host's net.minecraft.world.scores.DisplaySlot: where a scoreboard objective is shown.
package net.minecraft.world.scores;

public enum DisplaySlot {
    LIST, SIDEBAR, BELOW_NAME
}
