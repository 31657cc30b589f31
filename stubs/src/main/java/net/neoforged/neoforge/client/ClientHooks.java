// Stand-in for NeoForge's net.neoforged.neoforge.client.ClientHooks: the name-tag distance check (64 blocks).
package net.neoforged.neoforge.client;

import net.minecraft.world.entity.Entity;

public final class ClientHooks {
    private static final double NAMETAG_DISTANCE = 64.0;

    private ClientHooks() {
    }

    public static boolean isNameplateInRenderDistance(Entity entity, double squareDistance) {
        // Fixed at 64 here; NeoForge uses a living entity's name-tag distance attribute.
        return squareDistance <= NAMETAG_DISTANCE * NAMETAG_DISTANCE;
    }
}
