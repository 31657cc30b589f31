/*
 * Registers a permission-gated command tree of admin tools for protection bypass, claim
 * inspection, forced unclaims, server claims, forced disbands and claim limit bonuses. Each
 * chunk-based handler resolves the executing player's current chunk, looks it up in
 * ClaimSavedData, and either reports, removes or creates a claim. After any change to claims it
 * refreshes the claim map viewers. Group-based handlers look a group up by name in ClanSavedData
 * and answer with a failure message when it is not found. Handlers return 1 on success and 0 on
 * failure, following the Brigadier convention.
 */
package com.galnetec.nutecclans.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.galnetec.nutecclans.data.AuditLogData;
import com.galnetec.nutecclans.data.ClaimSavedData;
import com.galnetec.nutecclans.data.ClaimService;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.network.ClaimMapServer;
import com.galnetec.nutecclans.network.ClanGuiServer;
import com.galnetec.nutecclans.protection.Protection;
import com.galnetec.nutecclans.term.Terms;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;

/**
 * {@code /<name> ...} admin subcommands: protection bypass, claim inspection, forced unclaims,
 * server claims, forced disbands and claim limit bonuses. All gated to OP level 2.
 */
public final class AdminCommands {
    private AdminCommands() {
    }

    /**
     * Builds the admin literal under the given name; the requires check hides and blocks every
     * subcommand for sources below permission level 2. In setlimit the integer comes before the
     * group name because a greedy string consumes the rest of the input, so group names containing
     * spaces still parse.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build(String name) {
        return Commands.literal(name)
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("bypass").executes(ctx -> {
                    // getPlayerOrException throws a command syntax error when run from the
                    // console, so bypass only works for an in-game player.
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // toggleBypass returns the state after the flip, which selects both the
                    // message key and its colour; the true flag also broadcasts the change to
                    // other operators.
                    boolean on = Protection.toggleBypass(player.getUUID());
                    ctx.getSource().sendSuccess(() -> Component.translatable(
                            on ? "nutecclans.admin.bypass_on" : "nutecclans.admin.bypass_off")
                            .withStyle(on ? ChatFormatting.GOLD : ChatFormatting.GRAY), true);
                    return 1;
                }))
                .then(Commands.literal("info").executes(AdminCommands::info))
                .then(Commands.literal("forceunclaim").executes(AdminCommands::forceUnclaim))
                .then(Commands.literal("adminclaim").executes(AdminCommands::adminClaim))
                .then(Commands.literal("forcedisband")
                        .then(Commands.argument("group", StringArgumentType.greedyString())
                                .suggests(ClanCommands.SUGGEST_CLANS)
                                .executes(ctx -> forceDisband(ctx, StringArgumentType.getString(ctx, "group")))))
                .then(Commands.literal("setlimit")
                        .then(Commands.argument("extra", IntegerArgumentType.integer(-100_000, 100_000))
                                .then(Commands.argument("group", StringArgumentType.greedyString())
                                        .suggests(ClanCommands.SUGGEST_CLANS)
                                        .executes(ctx -> setLimit(ctx,
                                                IntegerArgumentType.getInteger(ctx, "extra"),
                                                StringArgumentType.getString(ctx, "group"))))));
    }

    /** Who owns the chunk at your feet — nobody, a group, or the server. */
    private static int info(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        ChunkPos chunk = player.chunkPosition();
        ClaimSavedData claims = ClaimSavedData.get(server);
        // The chunk is keyed by dimension plus ChunkPos.toLong, so the same x/z in another
        // dimension is a separate claim; null means wilderness.
        ClaimSavedData.Claim claim = claims.claim(player.level().dimension(), chunk.toLong());
        if (claim == null) {
            ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.admin.info_wild",
                    chunk.x, chunk.z), false);
            return 1;
        }
        // Server-owned claims have no matching group, so this Optional is empty and the extra
        // group line below is skipped for them.
        Optional<Clan> group = ClanSavedData.get(server).byId(claim.owner());
        Component owner = ClaimService.ownerName(server, claim.owner());
        String by = ClanGuiServer.playerName(server, claim.by());
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.admin.info",
                chunk.x, chunk.z, owner, by), false);
        // The group line shows the member count, the chunks claimed, the computed limit and the
        // admin bonus separately, so an admin can see how much of the limit comes from setlimit.
        group.ifPresent(g -> ctx.getSource().sendSuccess(() -> Component.translatable(
                "nutecclans.admin.info_group", Terms.singularCap(), g.members().size(),
                claims.count(g.id()), ClaimService.limit(g), claims.limitBonus(g.id())), false));
        return 1;
    }

    /**
     * Removes whatever claim covers the executing player's chunk, regardless of owner, and fails
     * with the not_claimed message on wilderness.
     */
    private static int forceUnclaim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        ClaimSavedData claims = ClaimSavedData.get(server);
        ChunkPos chunk = player.chunkPosition();
        ClaimSavedData.Claim claim = claims.claim(player.level().dimension(), chunk.toLong());
        if (claim == null) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.claim.error.not_claimed"));
            return 0;
        }
        UUID owner = claim.owner();
        // The display name is resolved before the claim is removed, so the success message can
        // still name the previous owner.
        Component name = ClaimService.ownerName(server, owner);
        claims.unclaim(player.level().dimension(), chunk.toLong());
        // If the owner's home lies in the chunk just unclaimed, it is cleared; both the dimension
        // and the chunk must match, since equal chunk coordinates in another dimension are a
        // different place.
        Optional<GlobalPos> home = claims.home(owner);
        if (home.isPresent() && home.get().dimension().equals(player.level().dimension())
                && new ChunkPos(home.get().pos()).equals(chunk)) {
            claims.clearHome(owner);
        }
        // Server-owned claims get no audit entry; group claims are logged under the group with the
        // admin as actor and the chunk as "x, z".
        if (!ClaimSavedData.SERVER_OWNER.equals(owner)) {
            AuditLogData.add(server, owner, player.getUUID(), "admin_unclaimed", chunk.x + ", " + chunk.z);
        }
        // Only viewers of this dimension are refreshed, because only one chunk in it changed.
        ClaimMapServer.refreshViewers(server, player.level().dimension());
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.admin.unclaimed",
                chunk.x, chunk.z, name), true);
        return 1;
    }

    /** Claims the chunk at your feet for the server. */
    private static int adminClaim(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        ClaimSavedData claims = ClaimSavedData.get(server);
        ChunkPos chunk = player.chunkPosition();
        ClaimSavedData.Claim claim = claims.claim(player.level().dimension(), chunk.toLong());
        if (claim != null) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.claim.error.taken",
                    ClaimService.ownerName(server, claim.owner())));
            return 0;
        }
        claims.claim(player.level().dimension(), chunk.toLong(), ClaimSavedData.SERVER_OWNER,
                player.getUUID());
        ClaimMapServer.refreshViewers(server, player.level().dimension());
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.admin.claimed",
                chunk.x, chunk.z), true);
        return 1;
    }

    /**
     * Names are stripped of surrounding whitespace before lookup, so trailing spaces from the
     * greedy argument do not cause a miss.
     */
    private static int forceDisband(CommandContext<CommandSourceStack> ctx, String groupName) {
        MinecraftServer server = ctx.getSource().getServer();
        Optional<Clan> group = ClanSavedData.get(server).byName(groupName.strip());
        if (group.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.error.group_gone",
                    Terms.singular()));
            return 0;
        }
        // The name is read before forceDisband runs so the confirmation can still show it
        // afterwards.
        String name = group.get().name();
        ClanService.forceDisband(server, group.get());
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.admin.disbanded",
                Terms.singularCap(), name), true);
        return 1;
    }

    /**
     * Records an admin bonus for a group's claim limit; the argument range allows negative values,
     * down to -100000, which lower the limit.
     */
    private static int setLimit(CommandContext<CommandSourceStack> ctx, int extra, String groupName) {
        MinecraftServer server = ctx.getSource().getServer();
        Optional<Clan> group = ClanSavedData.get(server).byName(groupName.strip());
        if (group.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.error.group_gone",
                    Terms.singular()));
            return 0;
        }
        // The bonus is set to extra, and ClaimService.limit is read afterwards, so the audit entry
        // and message show the limit with the new bonus applied.
        ClaimSavedData.get(server).setLimitBonus(group.get().id(), extra);
        // getPlayer is null when the source is the console or a command block, so the audit actor
        // is null in that case.
        AuditLogData.add(server, group.get().id(), ctx.getSource().getPlayer() == null ? null
                : ctx.getSource().getPlayer().getUUID(), "admin_limit", extra, ClaimService.limit(group.get()));
        // Every viewer is refreshed rather than one dimension's, because the limit is not tied to
        // any single chunk.
        ClaimMapServer.refreshAllViewers(server);
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.admin.limit",
                Terms.singularCap(), group.get().name(), extra, ClaimService.limit(group.get())), true);
        return 1;
    }
}
