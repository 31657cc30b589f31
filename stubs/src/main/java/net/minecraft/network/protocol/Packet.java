// Stand-in for the host's net.minecraft.network.protocol.Packet: marker for a vanilla packet kept by the receiving connection.
package net.minecraft.network.protocol;

/**
 * Empty here; the game's Packet declares type and handle methods.
 */
public interface Packet<T> {
}
