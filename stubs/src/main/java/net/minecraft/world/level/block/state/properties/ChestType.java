// Stand-in for the host's net.minecraft.world.level.block.state.properties.ChestType: whether a chest is single or one half of a double chest.
package net.minecraft.world.level.block.state.properties;

public enum ChestType {
    SINGLE, LEFT, RIGHT
}
