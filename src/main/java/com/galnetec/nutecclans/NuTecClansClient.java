/*
 * Sets up the client-only side of the mod when it loads on a physical client. The constructor
 * registers the generic configuration screen factory and hooks key registration onto the mod bus.
 * It then subscribes the static handlers of four client classes to the game event bus.
 */
package com.galnetec.nutecclans;

import com.galnetec.nutecclans.client.ClientBorders;
import com.galnetec.nutecclans.client.ClientContainerPanel;
import com.galnetec.nutecclans.client.ClientGui;
import com.galnetec.nutecclans.client.ClientRankLabels;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = NuTecClans.MODID, dist = Dist.CLIENT)
public class NuTecClansClient {

    public NuTecClansClient(IEventBus modEventBus, ModContainer container) {
        container.registerExtensionPoint(IConfigScreenFactory.class, ConfigurationScreen::new);
        // Key mappings go through the mod event bus because RegisterKeyMappingsEvent is fired
        // there; the other classes expose static @SubscribeEvent methods, so registering the class
        // itself on NeoForge.EVENT_BUS is enough.
        modEventBus.addListener(ClientGui::registerKeys);
        NeoForge.EVENT_BUS.register(ClientRankLabels.class);
        NeoForge.EVENT_BUS.register(ClientGui.class);
        NeoForge.EVENT_BUS.register(ClientBorders.class);
        NeoForge.EVENT_BUS.register(ClientContainerPanel.class);
    }
}
