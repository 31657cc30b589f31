// Stand-in for the host's net.neoforged.neoforge.event.server.ServerStoppedEvent: posted after the server has stopped and saved.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
