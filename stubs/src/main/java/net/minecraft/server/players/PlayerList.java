// Stand-in for the host's net.minecraft.server.players.PlayerList: the online players and operators; login and logout post their events.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** Logs a player in: remembers its profile, adds it and posts PlayerLoggedInEvent. */
    public void placeNewPlayer(ServerPlayer player) {
        if (getPlayer(player.getUUID()) != null) throw new IllegalStateException(player.getGameProfile().getName() + " is already online");
        server.getProfileCache().add(player.getGameProfile());
        players.add(player);
        // No join message is broadcast and no saved player data is loaded, unlike the real login.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: posts PlayerLoggedOutEvent while it is still listed, then removes it. */
    public void remove(ServerPlayer player) {
        if (!players.contains(player)) return;
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        player.closeContainer();
        // Player data is not saved here; the real logout saves the player first.
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** Names are matched ignoring case. */
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) {
            if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        }
        return null;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(p -> p.getGameProfile().getName()).toArray(String[]::new);
    }

    /** Sends a message to every online player (above the hotbar when {@code overlay}) and to the console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : List.copyOf(players)) p.sendSystemMessage(message, overlay);
    }

    // ---- operators (level 4 here) ----

    public void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }
}
