// Stand-in for the host's net.minecraft.world.InteractionResult: outcome of a use/interaction.
package net.minecraft.world;

public enum InteractionResult {
    /**
     * The real type also has success results.
     */
    PASS, FAIL

}
