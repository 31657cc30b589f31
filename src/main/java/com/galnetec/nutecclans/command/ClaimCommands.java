/*
 * Adds player-facing subcommands to an existing command builder: claiming and unclaiming the
 * current chunk, listing the group's claims, printing a text map around the player, managing a
 * home point, and clan/ally chat shortcuts. Claim changes go through ClaimService, which either
 * returns a Result or throws ClanActionException; both paths are turned into a success or failure
 * message here. Read-only commands go straight to ClaimSavedData and ClanSavedData, with the
 * player's primary clan as the group in use. Handlers return 1 on success and 0 on failure.
 */
package com.galnetec.nutecclans.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanActionException;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.extras.ChatChannels;
import com.galnetec.nutecclans.extras.HomeTeleport;
import com.galnetec.nutecclans.term.Terms;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * Chat-based claim subcommands: claim, unclaim, claims, map, plus sethome, delhome and home,
 * and the clan/ally chat channel shortcuts.
 */
public final class ClaimCommands {
    /**
     * Half-widths of the map grid: the loops span -10..10 by -4..4, giving 21 columns by 9 rows
     * with the player's chunk in the centre.
     */
    private static final int MAP_HALF_W = 10;
    private static final int MAP_HALF_H = 4;
    /** Cap on chunks printed by the claims listing. */
    private static final int MAX_LISTED = 30;

    private ClaimCommands() {
    }

    /**
     * Attaches to a builder supplied by the caller, so these subcommands share its root literal
     * and whatever permission it carries.
     */
    public static void addTo(LiteralArgumentBuilder<CommandSourceStack> builder) {
        builder.then(Commands.literal("claim").executes(ctx -> change(ctx, true)))
                .then(Commands.literal("unclaim").executes(ctx -> change(ctx, false)))
                .then(Commands.literal("claims").executes(ClaimCommands::list))
                .then(Commands.literal("map").executes(ClaimCommands::map))
                .then(Commands.literal("sethome").executes(ClaimCommands::setHome))
                .then(Commands.literal("delhome").executes(ClaimCommands::delHome))
                .then(Commands.literal("home").executes(ctx -> {
                    // HomeTeleport.start signals success with null and failure with a message
                    // component, which is shown as a failure.
                    Component error = HomeTeleport.start(ctx.getSource().getPlayerOrException());
                    if (error != null) {
                        ctx.getSource().sendFailure(error);
                        return 0;
                    }
                    return 1;
                }))
                // Channel shortcuts: toggle the sticky channel, or send a one-off message.
                .then(channel("c", ChatChannels.Channel.CLAN))
                .then(channel("a", ChatChannels.Channel.ALLY));
    }

    /**
     * Builds a shortcut literal: with no argument it toggles the sticky channel; with a greedy
     * message it sends that text once on the channel.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> channel(String name,
                                                                      ChatChannels.Channel channel) {
        return Commands.literal(name)
                .executes(ctx -> {
                    // toggle returns the channel now active, and its lower-cased enum name
                    // completes the message key, so each Channel constant needs a matching
                    // nutecclans.chat.mode entry.
                    ChatChannels.Channel now = ChatChannels.toggle(ctx.getSource().getPlayerOrException(),
                            channel);
                    ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.chat.mode."
                            + now.name().toLowerCase(Locale.ROOT), Terms.singular()), false);
                    return 1;
                })
                .then(Commands.argument("message", StringArgumentType.greedyString())
                        .executes(ctx -> {
                            // send returns null on success or a component describing why the
                            // message could not be delivered.
                            Component error = ChatChannels.send(ctx.getSource().getPlayerOrException(),
                                    channel, StringArgumentType.getString(ctx, "message"));
                            if (error != null) {
                                ctx.getSource().sendFailure(error);
                                return 0;
                            }
                            return 1;
                        }));
    }

    private static int setHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        try {
            // setHome returns the stored position, which is echoed back as block coordinates;
            // refusals come back as ClanActionException.
            BlockPos pos = ClaimService.setHome(player);
            ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.home.set",
                    pos.getX(), pos.getY(), pos.getZ()), false);
            return 1;
        } catch (ClanActionException e) {
            ctx.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    private static int delHome(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        try {
            ClaimService.clearHome(player);
            ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.home.cleared"), false);
            return 1;
        } catch (ClanActionException e) {
            ctx.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    /** Claims or unclaims the chunk at your feet. */
    private static int change(CommandContext<CommandSourceStack> ctx, boolean claim) throws CommandSyntaxException {
        // The chunk is packed with ChunkPos.toLong, the same key format ClaimSavedData uses.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        long chunk = player.chunkPosition().toLong();
        try {
            // The single chunk is wrapped in a list because ClaimService takes batches; changed
            // counts how many of them actually moved.
            ClaimService.Result result = claim ? ClaimService.claim(player, List.of(chunk))
                    : ClaimService.unclaim(player, List.of(chunk));
            // Zero changed means nothing happened: a reported error is shown if present, otherwise
            // a default is picked by direction, "already yours" for claim and "not claimed" for
            // unclaim.
            if (result.changed() > 0) {
                // The count is read after the change, so the message shows the new total, for
                // example 12 after claiming an 11th-plus-one chunk.
                int count = ownCount(ctx.getSource().getServer(), player.getUUID());
                ctx.getSource().sendSuccess(() -> Component.translatable(claim
                        ? "nutecclans.claim.claimed" : "nutecclans.claim.unclaimed",
                        result.changed(), count), false);
                return 1;
            }
            ctx.getSource().sendFailure(result.error() != null ? result.error()
                    : Component.translatable(claim ? "nutecclans.claim.error.already_yours"
                    : "nutecclans.claim.error.not_claimed"));
            return 0;
        } catch (ClanActionException e) {
            ctx.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    /**
     * Returns the claim count of the player's primary clan, or 0 when the player has no clan.
     */
    private static int ownCount(MinecraftServer server, UUID player) {
        return ClanSavedData.get(server).primaryClanOf(player)
                .map(c -> ClaimSavedData.get(server).count(c.id())).orElse(0);
    }

    /** Console dump of your group's claims: per dimension, chunk coordinates. */
    private static int list(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (clan.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.error.not_in_group",
                    Terms.singular()));
            return 0;
        }
        ClaimSavedData claims = ClaimSavedData.get(server);
        // Claims are grouped by dimension, and each dimension gets its own chat line prefixed with
        // its resource location.
        Map<ResourceKey<Level>, List<ChunkPos>> byDim = claims.claimsOf(clan.get().id());
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.claims.header",
                claims.count(clan.get().id()), ClaimService.limit(clan.get()))
                .withStyle(ChatFormatting.GOLD), false);
        // listed is shared across dimensions, so the MAX_LISTED cap of 30 applies to the whole
        // output, not per dimension.
        int listed = 0;
        for (Map.Entry<ResourceKey<Level>, List<ChunkPos>> e : byDim.entrySet()) {
            MutableComponent line = Component.literal(e.getKey().location().toString() + ": ")
                    .withStyle(ChatFormatting.GRAY);
            boolean first = true;
            for (ChunkPos pos : e.getValue()) {
                // Once the cap is hit the inner loop stops, but the current dimension's line is
                // still sent with the chunks collected so far.
                if (listed >= MAX_LISTED) {
                    break;
                }
                line.append(Component.literal((first ? "" : ", ") + "[" + pos.x + ", " + pos.z + "]")
                        .withStyle(ChatFormatting.WHITE));
                first = false;
                listed++;
            }
            ctx.getSource().sendSuccess(() -> line, false);
        }
        // Any remainder is reported as a count; with 45 claims and 30 listed the message says 15
        // more.
        if (claims.count(clan.get().id()) > listed) {
            int more = claims.count(clan.get().id()) - listed;
            ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.claims.more", more)
                    .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** Text claim grid centred on your chunk — ■ in the owning group's colour,
        + for you, - for wilderness; hovering a cell shows its owner and coordinates. */
    private static int map(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        ClaimSavedData claims = ClaimSavedData.get(server);
        ClanSavedData groups = ClanSavedData.get(server);
        // own is null for players without a group, so no cell will carry the star marking the
        // player's own group.
        UUID own = groups.primaryClanOf(player.getUUID()).map(Clan::id).orElse(null);
        ResourceKey<Level> dim = player.level().dimension();
        ChunkPos center = player.chunkPosition();
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.map.header",
                center.x, center.z).withStyle(ChatFormatting.GOLD), false);
        // Rows run from negative to positive z, so north is at the top, matching Minecraft's z
        // axis increasing southward.
        for (int dz = -MAP_HALF_H; dz <= MAP_HALF_H; dz++) {
            MutableComponent row = Component.empty();
            for (int dx = -MAP_HALF_W; dx <= MAP_HALF_W; dx++) {
                int cx = center.x + dx;
                int cz = center.z + dz;
                UUID owner = claims.owner(dim, ChunkPos.asLong(cx, cz));
                Component where = Component.translatable("nutecclans.map.cell", cx, cz);
                MutableComponent cell;
                // The centre cell is always drawn as "+" even if claimed; the owner name is still
                // added to its hover by the check below.
                if (dx == 0 && dz == 0) {
                    cell = Component.literal("+").withStyle(ChatFormatting.YELLOW);
                    where = Component.translatable("nutecclans.map.you").append(Component.literal("\n")).append(where);
                } else if (owner == null) {
                    cell = Component.literal("-").withStyle(ChatFormatting.DARK_GRAY);
                } else {
                    // Clans are looked up by owner id; server-owned or unknown owners fall back to
                    // a fixed colour.
                    int color = groups.byId(owner).map(Clan::color).orElse(0x888888);
                    cell = Component.literal("\u25A0").withStyle(s -> s.withColor(color));
                }
                // For any claimed cell, including the centre, the hover text is prefixed with the
                // owning group's name, "?" when the id has no group, and a star when it is the
                // player's own group.
                if (owner != null) {
                    String name = groups.byId(owner).map(Clan::name).orElse("?");
                    where = Component.literal(name + (owner.equals(own) ? " \u2605" : "") + "\n").append(where);
                }
                // where is reassigned above and so cannot be captured by the lambda; copying it
                // into an effectively final local makes the capture legal.
                Component hover = where;
                row.append(cell.withStyle(s -> s.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover))));
            }
            ctx.getSource().sendSuccess(() -> row, false);
        }
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.map.legend")
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }
}
