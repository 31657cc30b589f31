// Stand-in for the host's net.neoforged.neoforge.server.ServerLifecycleHooks: knows the running server.
package net.neoforged.neoforge.server;

import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleHooks {
    private static MinecraftServer current;

    private ServerLifecycleHooks() {}

    public static MinecraftServer getCurrentServer() {
        return current;
    }

    /** Host side: set when a server starts, cleared (null) when it has stopped. */
    public static void setCurrentServer(MinecraftServer server) {
        // NeoForge offers no public setter like this, because it tracks the server internally.
        current = server;
    }
}
