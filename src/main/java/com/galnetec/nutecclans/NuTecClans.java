/*
 * Mod entry point that the loader builds once, passing in the mod event bus and container. It
 * registers a server config spec, hooks network setup onto the mod bus, lets two classes attach
 * their own content to that bus, and then puts eleven classes' static handlers on the game event
 * bus.
 */
package com.galnetec.nutecclans;

import com.mojang.logging.LogUtils;
import com.galnetec.nutecclans.command.CommandRegistrar;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.containers.ContainerLock;
import com.galnetec.nutecclans.data.ClaimLimits;
import com.galnetec.nutecclans.data.InviteManager;
import com.galnetec.nutecclans.extras.ChatChannels;
import com.galnetec.nutecclans.extras.HomeTeleport;
import com.galnetec.nutecclans.extras.Territory;
import com.galnetec.nutecclans.network.BoardServer;
import com.galnetec.nutecclans.network.ClanPresence;
import com.galnetec.nutecclans.network.NetworkSetup;
import com.galnetec.nutecclans.network.RankLabelSync;
import com.galnetec.nutecclans.protection.KeepOut;
import com.galnetec.nutecclans.protection.PlacedBlocks;
import com.galnetec.nutecclans.protection.ProtectionEvents;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

/**
 * MODID must match the id in the mod metadata, or the loader will not construct this class.
 */
@Mod(NuTecClans.MODID)
public class NuTecClans {
    public static final String MODID = "nutecclans";
    public static final Logger LOGGER = LogUtils.getLogger();

    public NuTecClans(IEventBus modEventBus, ModContainer modContainer) {
        // Server configs load when a world starts, so ClanConfig values cannot be read here during
        // construction.
        modContainer.registerConfig(ModConfig.Type.SERVER, ClanConfig.SPEC);
        // The event type is taken from the parameter type of NetworkSetup.register.
        modEventBus.addListener(NetworkSetup::register);
        PlacedBlocks.register(modEventBus);
        ContainerLock.register(modEventBus);

        // Passing a Class registers only its static @SubscribeEvent methods; instance handlers are
        // ignored.
        NeoForge.EVENT_BUS.register(CommandRegistrar.class);
        NeoForge.EVENT_BUS.register(RankLabelSync.class);
        NeoForge.EVENT_BUS.register(ClanPresence.class);
        NeoForge.EVENT_BUS.register(InviteManager.class);
        NeoForge.EVENT_BUS.register(ClaimLimits.class);
        NeoForge.EVENT_BUS.register(ProtectionEvents.class);
        NeoForge.EVENT_BUS.register(KeepOut.class);
        NeoForge.EVENT_BUS.register(BoardServer.class);
        NeoForge.EVENT_BUS.register(ChatChannels.class);
        NeoForge.EVENT_BUS.register(HomeTeleport.class);
        NeoForge.EVENT_BUS.register(Territory.class);
    }

}
