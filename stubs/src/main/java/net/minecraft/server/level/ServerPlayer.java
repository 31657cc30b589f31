// Stand-in for the host's net.minecraft.server.level.ServerPlayer: a logged-in player; keeps the messages, payloads and packets it was sent.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final List<Component> systemMessages = new ArrayList<>();
    private final List<Component> actionBarMessages = new ArrayList<>();
    private final List<CustomPacketPayload> payloads = new ArrayList<>();

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Whether the player's operator level reaches the given one. */
    public boolean hasPermissions(int level) {
        return server.getProfilePermissions(getGameProfile()) >= level;
    }

    @Override
    public void sendSystemMessage(Component message) {
        // Only recorded; the real player sends a chat packet and keeps nothing.
        systemMessages.add(message);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        if (overlay) actionBarMessages.add(message);
        else systemMessages.add(message);
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Moves the player to a position in another (or the same) level, facing the given way. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Switches the level in place: no dimension-change event is posted, unlike the real
        // cross-level teleport.
        if (level != level()) setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        moveClient();
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
        moveClient();
    }

    /** The game sends the client the menu to open: the stand-in client opens a container screen over its own copy of the menu. */
    @Override
    protected void openScreen(AbstractContainerMenu menu, Component title) {
        if (this != net.neoforged.neoforge.network.PacketDistributor.localClient()) return;
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        int size = menu.slots.size() - Inventory.INVENTORY_SIZE;
        mc.execute(() -> mc.setScreen(new ContainerScreen(new ChestMenu(menu.containerId, mc.player.getInventory(),
                new SimpleContainer(size)), mc.player.getInventory(), title)));
    }

    /** The game tells the client where the server moved its player: the stand-in client follows at once. */
    private void moveClient() {
        net.minecraft.client.player.LocalPlayer local = net.minecraft.client.Minecraft.getInstance().player;
        if (this != net.neoforged.neoforge.network.PacketDistributor.localClient() || local == null) return;
        if (local.level().dimension() != level().dimension()) {
            net.minecraft.client.Minecraft.getInstance().level = new net.minecraft.client.multiplayer.ClientLevel(level());
            local.setLevel(net.minecraft.client.Minecraft.getInstance().level);
        }
        local.setPos(getX(), getY(), getZ());
    }

    // ---- what the player was sent (read by the launcher and tests) ----

    /** Chat-area messages, oldest first. */
    public List<Component> systemMessages() {
        return systemMessages;
    }

    /** Messages shown above the hotbar, oldest first. */
    public List<Component> actionBarMessages() {
        return actionBarMessages;
    }

    /** Payloads delivered to this player, as decoded on arrival, oldest first. */
    public List<CustomPacketPayload> receivedPayloads() {
        return payloads;
    }

    /** Host side: PacketDistributor records a payload that reached this player. */
    public void recordPayload(CustomPacketPayload payload) {
        payloads.add(payload);
    }
}
