// Stand-in for the host's net.minecraft.commands.CommandSourceStack: who runs a command (a player or the console) and where its feedback goes.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack implements SharedSuggestionProvider {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** A player's source (player not null) or the console's (player null). */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** The source for a player: its operator level from the server. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.getServer(), player, player.getServer().getProfilePermissions(player.getGameProfile()));
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) throw NOT_PLAYER.create();
        return player;
    }

    public String getTextName() {
        return player != null ? player.getGameProfile().getName() : "Server";
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    @Override
    public Collection<String> getOnlinePlayerNames() {
        return List.of(server.getPlayerList().getPlayerNamesArray());
    }

    /** Feedback to the source; with {@code broadcastToAdmins} also to the console and other operators. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        Component text = message.get();
        send(text);
        // No game rules are consulted here; the game sends this notice to operators only while
        // sendCommandFeedback is on, and to the console only while logAdminCommands is on.
        if (broadcastToAdmins) {
            Component notice = Component.literal("[" + getTextName() + ": ").append(text).append("]")
                    .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
            for (ServerPlayer op : server.getPlayerList().getPlayers()) {
                if (op != player && op.hasPermissions(2)) op.sendSystemMessage(notice);
            }
            if (player != null) server.sendSystemMessage(notice);
        }
    }

    public void sendFailure(Component message) {
        send(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void send(Component text) {
        if (player != null) player.sendSystemMessage(text);
        else server.sendSystemMessage(text);
    }
}
