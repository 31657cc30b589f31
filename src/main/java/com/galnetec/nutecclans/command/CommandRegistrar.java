package com.galnetec.nutecclans.command;

import com.mojang.brigadier.CommandDispatcher;
import com.galnetec.nutecclans.NuTecClans;
import com.galnetec.nutecclans.config.ClanConfig;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

/** Registers the main command, the admin command and the aliases under free names. */
public final class CommandRegistrar {

    private CommandRegistrar() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // The root candidates come from config, so registering before it loads could pick the
        // wrong names. In that case registration waits for server start.
        if (ClanConfig.SPEC.isLoaded()) {
            register(event.getDispatcher());
        } else {
            deferred = true;
        }
    }

    private static boolean deferred;

    /** Fallback for when the config was not yet loaded at command registration. */
    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        if (deferred) {
            // The flag is cleared first so the deferred registration runs at most once.
            deferred = false;
            // The deferred pass registers straight into the running server's own dispatcher.
            register(event.getServer().getCommands().getDispatcher());
        }
    }

    /** The root the main command was actually registered under; falls back to the default. */
    private static String activeRoot = ClanConfig.DEFAULT_NAME.toLowerCase(Locale.ROOT);

    /** The command name this instance uses. */
    public static String activeRoot() {
        return activeRoot;
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Walk the candidate names until one is free. When every candidate is taken, log an
        // error and register no main or admin command.
        String main = null;
        for (String candidate : ClanConfig.commandRootCandidates()) {
            // Candidates are tried in config order, and the first one with no existing root node
            // wins.
            if (dispatcher.getRoot().getChild(candidate) != null) {
                NuTecClans.LOGGER.warn("Command /{} already exists; trying the next name for {}",
                        candidate, NuTecClans.MODID);
                continue;
            }
            main = candidate;
            break;
        }
        if (main == null) {
            NuTecClans.LOGGER.error(
                    "No free command name for {} (tried {}); set terminology.commandRootOverride",
                    NuTecClans.MODID, ClanConfig.commandRootCandidates());
        } else {
            // activeRoot keeps its default when no candidate is free.
            activeRoot = main;
            dispatcher.register(ClanCommands.build(main));
            NuTecClans.LOGGER.info("Registered command /{}", main);

            // Admin commands under /<root>admin, next to the member commands.
            String admin = main + "admin";
            // The admin root is derived, so "clan" gives "clanadmin". If that name is taken, the
            // admin commands are skipped rather than renamed.
            if (dispatcher.getRoot().getChild(admin) != null) {
                NuTecClans.LOGGER.error("Command /{} already exists; admin commands not registered", admin);
            } else {
                dispatcher.register(AdminCommands.build(admin));
                NuTecClans.LOGGER.info("Registered command /{}", admin);
            }
        }

        // Configured aliases are registered as extra roots, skipping any name already taken.
        Set<String> aliases = new LinkedHashSet<>();
        for (String alias : ClanConfig.COMMAND_ALIASES.get()) {
            // Aliases are stripped and lower-cased. The linked set drops duplicates and keeps
            // config order.
            aliases.add(alias.strip().toLowerCase(Locale.ROOT));
        }
        for (String alias : aliases) {
            // When no main root was found, main is null and no alias is skipped here.
            if (alias.equals(main)) {
                continue; // already registered above
            }
            if (dispatcher.getRoot().getChild(alias) != null) {
                NuTecClans.LOGGER.error(
                        "Command /{} is already registered by something else; not registering it for {}",
                        alias, NuTecClans.MODID);
                continue;
            }
            // Each alias gets its own full tree, built with its own name, so disband prompts point
            // back at that alias. Admin commands get no aliases.
            dispatcher.register(ClanCommands.build(alias));
            NuTecClans.LOGGER.info("Registered command alias /{}", alias);
        }
    }
}
