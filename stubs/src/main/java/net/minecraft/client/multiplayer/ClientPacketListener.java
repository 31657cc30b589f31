// Stand-in for the host's net.minecraft.client.multiplayer.ClientPacketListener: the client's connection, keeping the online-player list by UUID.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();

    public Collection<PlayerInfo> getOnlinePlayers() {
        return Collections.unmodifiableCollection(players.values());
    }

    /** Host side: a player joined the server. */
    public void addPlayer(GameProfile profile) {
        players.put(profile.getId(), new PlayerInfo(profile));
    }

    /** Host side: a player left the server. */
    public void removePlayer(UUID id) {
        players.remove(id);
    }
}
