// Stand-in for the host's net.minecraft.client.player.LocalPlayer: the client's own player in its ClientLevel; closing its menu closes the server's.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.PacketDistributor;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** The game tells the server the menu was closed: the stand-in closes the server player's menu at once. */
    @Override
    public void closeContainer() {
        ServerPlayer server = PacketDistributor.localClient();
        if (server != null) server.closeContainer();
    }
}
