// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent: the local player joining or leaving a server.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * The player is dropped here; NeoForge's event returns it through getPlayer.
     */
    protected ClientPlayerNetworkEvent(LocalPlayer player) {
    }

    public static class LoggingIn extends ClientPlayerNetworkEvent {
        public LoggingIn(LocalPlayer player) {
            super(player);
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
