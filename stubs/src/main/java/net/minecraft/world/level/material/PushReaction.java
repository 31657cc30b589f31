// Stand-in for the host's net.minecraft.world.level.material.PushReaction: how a block reacts to a piston.
package net.minecraft.world.level.material;

/**
 * Minecraft also has IGNORE and PUSH_ONLY.
 */
public enum PushReaction { NORMAL, DESTROY, BLOCK }
