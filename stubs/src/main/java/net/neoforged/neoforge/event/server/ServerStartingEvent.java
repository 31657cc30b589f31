// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStartingEvent: posted once the server's levels exist, before players join.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
