// Stand-in for the game's start-up: does FML's and the server's part for the mod (and the client's in client mode) and reads console lines.
package net.neoforged.fml.loading;

import com.mojang.authlib.GameProfile;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Launcher {
    /** The mod's entry classes, as FML would find them by their @Mod annotation. */
    private static final List<String> MOD_CLASSES = List.of(
            "com.galnetec.nutecclans.NuTecClans", "com.galnetec.nutecclans.NuTecClansClient");
    private static IEventBus modBus;
    private static ModContainer container;
    private static boolean clientLoaded;

    public final MinecraftServer server;
    private final boolean client;
    private final List<String> printed = new ArrayList<>();

    /** Constructs the mod (once per JVM, as the game does), then starts a server on the world folder. */
    public Launcher(Path world, boolean client) throws Exception {
        this.client = client;
        loadMods(client);
        server = new MinecraftServer(world);
        server.start(() -> {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() != ModConfig.Type.SERVER) continue;
                try {
                    config.getSpec().load(world.resolve("serverconfig").resolve(config.getFileName()));
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }
        });
    }

    private static synchronized void loadMods(boolean client) throws Exception {
        if (modBus == null) {
            modBus = BusBuilder.builder().build();
            container = new ModContainer(Class.forName(MOD_CLASSES.get(0)).getAnnotation(Mod.class).value(), modBus);
            construct(Dist.DEDICATED_SERVER);
            modBus.post(new RegisterPayloadHandlersEvent());
        }
        if (client && !clientLoaded) {
            clientLoaded = true;
            construct(Dist.CLIENT);
            Minecraft.getInstance().registerKeyMappings(modBus);
        }
    }

    /** Constructs each @Mod class for both sides (DEDICATED_SERVER) or the client only (CLIENT). */
    private static void construct(Dist side) throws Exception {
        for (String name : MOD_CLASSES) {
            Class<?> type = Class.forName(name);
            Dist[] dists = type.getAnnotation(Mod.class).dist();
            // A class whose dist lists one side is built only on that side's pass, and any other
            // class on the DEDICATED_SERVER pass, so client mode also builds server-only classes;
            // FML on a physical client skips classes whose dist lacks CLIENT.
            if ((dists.length == 1 ? dists[0] : Dist.DEDICATED_SERVER) != side) continue;
            type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
        }
    }

    /** The mod's container, as the game's mod list finds it (for its config button). */
    public static ModContainer modContainer() {
        return container;
    }

    public ServerPlayer player(String name) {
        return server.getPlayerList().getPlayerByName(name);
    }

    /** Runs one console line and returns what it printed (each message a player or the console received). */
    public List<String> run(String line) {
        printed.clear();
        line = line.strip();
        String[] w = line.split("\\s+");
        if (List.of("logout", "move", "op", "place", "break", "use").contains(w[0]) && (w.length < 2 || player(w[1]) == null)) {
            return List.of("Unknown player: " + line);
        }
        switch (w[0]) {
            case "login" -> login(w[1], w.length >= 5 ? coords(w, 2) : new double[] {0.5, 64, 0.5});
            case "logout" -> logout(player(w[1]));
            case "move" -> move(player(w[1]), coords(w, 2), w.length > 5 ? w[5] : null);
            case "tick" -> {
                // Ticks run back to back here, not at the game's 20 per second.
                for (int i = w.length > 1 ? Integer.parseInt(w[1]) : 1; i > 0; i--) {
                    server.tickServer();
                    if (client) Minecraft.getInstance().tick();
                }
            }
            case "op" -> server.getPlayerList().op(player(w[1]).getGameProfile());
            case "place" -> place(player(w[1]), pos(w), w[5]);
            case "break" -> breakBlock(player(w[1]), pos(w));
            case "use" -> use(player(w[1]), pos(w));
            case "stop" -> stop();
            case "key" -> {
                Minecraft.getInstance().pressKey(Minecraft.keyCode(w[1]));
                Minecraft.getInstance().tick();
            }
            case "screen" -> {
                Minecraft mc = Minecraft.getInstance();
                mc.render(0, 0);
                for (GuiGraphics.Text t : mc.lastGraphics().drawn()) printed.add(t.x() + "," + t.y() + " " + t.text());
                for (String t : mc.levelText()) printed.add("level: " + t);
            }
            case "click" -> Minecraft.getInstance().click(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "drag" -> Minecraft.getInstance().drag(Double.parseDouble(w[1]), Double.parseDouble(w[2]),
                    Double.parseDouble(w[3]), Double.parseDouble(w[4]));
            case "scroll" -> Minecraft.getInstance().scroll(Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3]));
            case "type" -> Minecraft.getInstance().type(line.substring(4).strip());
            default -> {
                String rest = line.substring(w[0].length()).strip();
                if (line.startsWith("/")) {
                    server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
                } else if (player(w[0]) == null) {
                    printed.add("Unknown player or console line: " + line);
                } else if (rest.startsWith("/")) {
                    server.getCommands().performPrefixedCommand(CommandSourceStack.of(player(w[0])), rest);
                } else {
                    chat(player(w[0]), rest);
                }
            }
        }
        collect();
        return List.copyOf(printed);
    }

    /** Stops the server (saving its data) and unloads the server configs, as the game does. */
    public void stop() {
        server.stopServer();
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() == ModConfig.Type.SERVER) config.getSpec().unload();
        }
        if (client) Minecraft.getInstance().logout();
        PacketDistributor.setLocalClient(null);
    }

    private static double[] coords(String[] w, int from) {
        return new double[] {Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2])};
    }

    private void login(String name, double[] at) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes()), name);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), profile);
        player.setPos(at[0], at[1], at[2]);
        Minecraft mc = Minecraft.getInstance();
        if (client && mc.player == null) {
            LocalPlayer local = new LocalPlayer(new ClientLevel(server.overworld()), profile);
            local.setPos(at[0], at[1], at[2]);
            mc.login(local);
            PacketDistributor.setLocalClient(player);
        } else if (client && mc.getConnection() != null) {
            mc.getConnection().addPlayer(profile);
        }
        server.getPlayerList().placeNewPlayer(player);
    }

    private void logout(ServerPlayer player) {
        server.getPlayerList().remove(player);
        Minecraft mc = Minecraft.getInstance();
        if (player == PacketDistributor.localClient()) {
            PacketDistributor.setLocalClient(null);
            mc.logout();
        } else if (client && mc.getConnection() != null) {
            mc.getConnection().removePlayer(player.getUUID());
        }
    }

    private void move(ServerPlayer player, double[] to, String dimension) {
        ServerLevel level = dimension == null ? (ServerLevel) player.level()
                : server.getLevel(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(dimension)));
        if (level == null) printed.add("Unknown dimension: " + dimension);
        else player.teleportTo(level, to[0], to[1], to[2], player.getYRot(), player.getXRot());
    }

    private static BlockPos pos(String[] w) {
        return new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
    }

    /** The game's placement of a block from the hand: the state goes in, then EntityPlaceEvent; a cancelled one is undone. */
    private void place(ServerPlayer player, BlockPos pos, String id) {
        Block block = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(null);
        if (block == null) {
            printed.add("Unknown block: " + id);
            return;
        }
        Level level = player.level();
        BlockSnapshot before = BlockSnapshot.create(level.dimension(), level, pos);
        level.setBlock(pos, block.defaultBlockState(), 3);
        // placedAgainst is always the block below; the game passes the block behind the clicked
        // face, and its placement also takes the item from the hand, which this does not.
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, level.getBlockState(pos.below()), player)).isCanceled()) {
            level.setBlock(pos, before.getState(), 3);
        }
    }

    /** The game's breaking by a player: BreakEvent while the block is there, then the block goes unless it was cancelled. */
    private void breakBlock(ServerPlayer player, BlockPos pos) {
        Level level = player.level();
        if (!NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(level, pos, level.getBlockState(pos), player)).isCanceled()) {
            // Only air is set: none of the drops, tool wear or experience that the game's breaking
            // gives.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        }
    }

    /** The game's right click on a block's top: RightClickBlock, then, unless the block's use was refused, a container's menu opens. */
    private void use(ServerPlayer player, BlockPos pos) {
        // Always the centre of the top face; the game uses the face and point the player is
        // looking at.
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        var click = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        if (click.isCanceled() || click.getUseBlock().isFalse()) return;
        if (player.level().getBlockEntity(pos) instanceof MenuProvider menu) player.openMenu(menu);
    }

    /** A player's chat: ServerChatEvent, then the line to everyone unless a handler cancelled it. */
    private void chat(ServerPlayer player, String text) {
        Component line = Component.literal("<" + player.getGameProfile().getName() + "> " + text);
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(player, text, Component.literal(text)));
        // The original text goes out even if a handler changed the event's message, and as a
        // system message; the game broadcasts the event's message as chat.
        if (!event.isCanceled()) server.getPlayerList().broadcastSystemMessage(line, false);
    }

    /** Prints and forgets every message received since the last line: chat, system, action bar, titles. */
    private void collect() {
        for (Component c : server.consoleMessages()) printed.add("[console] " + c.getString());
        server.consoleMessages().clear();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            String who = "[" + p.getGameProfile().getName() + "] ";
            for (Component c : p.systemMessages()) printed.add(who + c.getString());
            for (Component c : p.actionBarMessages()) printed.add(who + c.getString());
            for (Packet<?> packet : p.connection.sentPackets()) {
                if (packet instanceof ClientboundSetTitleTextPacket t) printed.add(who + t.text().getString());
                if (packet instanceof ClientboundSetSubtitleTextPacket t) printed.add(who + t.text().getString());
            }
            p.systemMessages().clear();
            p.actionBarMessages().clear();
            p.connection.sentPackets().clear();
        }
    }

    /** {@code [--client] [world folder]}, then one console line at a time from standard input. */
    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        boolean client = args.length > 0 && args[0].equals("--client");
        Path world = Path.of(args.length > (client ? 1 : 0) ? args[client ? 1 : 0] : "run/world");
        Launcher launcher = new Launcher(world, client);
        System.out.println("Started on " + world + (client ? " (client mode)" : ""));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.isBlank()) continue;
            try {
                launcher.run(line).forEach(System.out::println);
            } catch (RuntimeException e) {
                System.out.println("Error: " + e);
            }
            if (line.strip().equals("stop")) break;
        }
        if (launcher.server.isRunning()) launcher.stop();
    }
}
