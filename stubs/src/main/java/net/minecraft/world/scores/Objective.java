// Stand-in for the host's net.minecraft.world.scores.Objective: a scoreboard objective (only its type is used here).
package net.minecraft.world.scores;

public class Objective {
}
