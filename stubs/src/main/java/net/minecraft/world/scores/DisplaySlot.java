// Stand-in for the host's net.minecraft.world.scores.DisplaySlot: where a scoreboard objective is shown (only the slot the mod asks about).
package net.minecraft.world.scores;

public enum DisplaySlot {
    /**
     * Minecraft also has LIST, SIDEBAR and the team-colour sidebar slots.
     */
    BELOW_NAME
}
