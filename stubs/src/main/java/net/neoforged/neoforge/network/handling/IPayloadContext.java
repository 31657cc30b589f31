// Stand-in for the host's net.neoforged.neoforge.network.handling.IPayloadContext: what a payload handler learns about its arrival.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

/**
 * Unlike NeoForge's IPayloadContext, this offers only player(), with no enqueueWork or reply.
 */
public interface IPayloadContext {
    /** The receiving side's player: the sender's ServerPlayer on the server, the LocalPlayer on the client. */
    Player player();
}
