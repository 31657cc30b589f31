package com.galnetec.nutecclans.client;

import com.galnetec.nutecclans.client.gui.ClanScreen;
import com.galnetec.nutecclans.network.ClanGuiData;
import com.galnetec.nutecclans.network.ClanGuiRequests;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.lwjgl.glfw.GLFW;

/**
 * Client entry points of the in-game GUI: the open keybind (default G) and the data
 * flow between the server pushes and the currently open {@link ClanScreen}.
 */
public final class ClientGui {

    private ClientGui() {
    }

    /** keybind category */
    public static final String CATEGORY = "key.category.nutecclans.main";

    private static KeyMapping openGui;

    public static void registerKeys(RegisterKeyMappingsEvent event) {
        openGui = new KeyMapping("key.nutecclans.open_gui", GLFW.GLFW_KEY_G, CATEGORY);
        event.register(openGui);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // Null until registerKeys has run.
        if (openGui == null) return;
        Minecraft mc = Minecraft.getInstance();
        // Drains every queued press so none carries over into later ticks.
        while (openGui.consumeClick()) {
            // only from in-game, with no other screen open
            if (mc.player != null && mc.screen == null) {
                // The screen opens only when the server's reply reaches handleData.
                PacketDistributor.sendToServer(new ClanGuiRequests.Open());
            }
        }
    }

    public static void handleData(ClanGuiData data, IPayloadContext context) {
        Minecraft mc = Minecraft.getInstance();
        // An open ClanScreen is updated in place whatever data.open() says; a new one opens only
        // when asked and no other screen is up.
        if (mc.screen instanceof ClanScreen screen) {
            screen.setData(data);
        } else if (data.open() && mc.screen == null) {
            mc.setScreen(new ClanScreen(data));
        }
    }
}
