// Stand-in for the host's net.minecraft.server.MinecraftServer: three levels, players, commands and ticks over a world folder.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final GameProfileCache profileCache;
    private final Commands commands = new Commands();
    private final List<Component> consoleMessages = new ArrayList<>();
    private int tickCount;
    private boolean running;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.playerList = new PlayerList(this);
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) {
            levels.put(key, new ServerLevel(this, key));
        }
        this.profileCache = new GameProfileCache(worldDir.resolve("usercache.json"));
    }

    /** The world folder. */
    public Path getWorldPath() {
        return worldDir;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /** Operators have level 4, everyone else 0. */
    public int getProfilePermissions(GameProfile profile) {
        // Every operator gets 4 here; the real server returns the level stored on that operator's
        // entry.
        return playerList.isOp(profile) ? 4 : 0;
    }

    /** The console as a command source: level 4, no player. */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, 4);
    }

    /** The console's output, kept for the launcher to print. */
    public void sendSystemMessage(Component message) {
        consoleMessages.add(message);
    }

    public List<Component> consoleMessages() {
        return consoleMessages;
    }

    /**
     * Host side: makes this the running server, posts RegisterCommandsEvent, loads the server
     * configs (as the game does, after command registration), then posts ServerStartingEvent.
     */
    public void start(Runnable loadConfigs) {
        running = true;
        ServerLifecycleHooks.setCurrentServer(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        loadConfigs.run();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
    }

    /** One game tick: ServerTickEvent.Pre, each level's clock, each player's tick events, ServerTickEvent.Post. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(() -> true, this));
        for (ServerLevel level : levels.values()) level.tick(() -> true);
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            if (!playerList.getPlayers().contains(player)) continue;
            // Pre and Post are posted back to back with nothing between them, whereas in the real
            // game the player's whole tick runs between the two.
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(() -> true, this));
    }

    /** Logs every player out, saves each level's data and the profile cache, posts ServerStoppedEvent. */
    public void stopServer() {
        if (!running) return;
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) playerList.remove(player);
        for (ServerLevel level : levels.values()) level.getDataStorage().saveAll();
        profileCache.save();
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
