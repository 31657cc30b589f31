/*
 * Builds the clan command tree and handles each branch by reading ClanSavedData and sending
 * translated chat lines back to the command source. Create and disband go through ClanService, and
 * any ClanActionException it throws becomes a failure message with a 0 result. Disband is the one
 * stateful flow: disbandRequest writes an entry into the static PENDING_DISBANDS map, and
 * disbandConfirm must remove it for the same player before the configured number of seconds runs
 * out. The display and playerName helpers turn clans and player ids into readable text.
 */
package com.galnetec.nutecclans.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.galnetec.nutecclans.config.ClanConfig;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanActionException;
import com.galnetec.nutecclans.data.ClanMember;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.network.ClanGuiServer;
import com.galnetec.nutecclans.term.Terms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Top-level clan commands under the given root: create, info, list, gui and the two-step
 * disband. Membership actions and territory claims register their own branches via
 * {@link MembershipCommands} and {@link ClaimCommands}.
 */
public final class ClanCommands {
    /**
     * Clans per page in list; for example, 23 clans make 3 pages of 10, 10 and 3.
     */
    private static final int LIST_PAGE_SIZE = 10;
    /**
     * Uses the server's default time zone, so the same creation instant can show a different date
     * on servers in other zones.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .withZone(ZoneId.systemDefault());

    /** Pending disband confirmations per player, kept in memory and expired by time. */
    private static final Map<UUID, PendingDisband> PENDING_DISBANDS = new HashMap<>();

    /**
     * Holds the clan id, not the Clan, so confirm looks the clan up again and sees if it was
     * deleted in the meantime; expiresAt is in epoch milliseconds.
     */
    private record PendingDisband(UUID clanId, long expiresAt) {}

    /** Suggests the real names of all existing clans for name-based arguments. */
    static final SuggestionProvider<CommandSourceStack> SUGGEST_CLANS = (ctx, builder) -> {
        // Rebuilt from saved data on each suggestion request, so new or disbanded clans show up at
        // once.
        ClanSavedData data = ClanSavedData.get(ctx.getSource().getServer());
        List<String> options = new ArrayList<>();
        for (Clan clan : data.all()) {
            options.add(clan.name());
        }
        return SharedSuggestionProvider.suggest(options, builder);
    };

    /**
     * Static-only holder; never instantiated.
     */
    private ClanCommands() {
    }

    /**
     * The root literal is passed down to the disband handlers so the command text they show and
     * run matches whatever root was registered. The name and group arguments are greedy strings,
     * which lets clan names contain spaces but requires them to be the last argument of their
     * branch.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> build(String root) {
        LiteralArgumentBuilder<CommandSourceStack> builder = Commands.literal(root)
                .then(Commands.literal("create")
                        .then(Commands.argument("name", StringArgumentType.greedyString())
                                .executes(ctx -> create(ctx, StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("info")
                        .executes(ClanCommands::infoOwn)
                        .then(Commands.argument("group", StringArgumentType.greedyString())
                                .suggests(SUGGEST_CLANS)
                                .executes(ctx -> infoOther(ctx, StringArgumentType.getString(ctx, "group")))))
                .then(Commands.literal("list")
                        .executes(ctx -> list(ctx, 1))
                        .then(Commands.argument("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> list(ctx, IntegerArgumentType.getInteger(ctx, "page")))))
                // Opens the clan GUI for the executing player.
                .then(Commands.literal("gui")
                        .executes(ctx -> {
                            // getPlayerOrException throws for non-player sources, so the console
                            // cannot open the GUI.
                            ClanGuiServer.send(ctx.getSource().getPlayerOrException(), true, null, false);
                            return 1;
                        }))
                // Disband takes two steps: the request stores a pending entry that
                // `disband confirm` must consume before it expires.
                .then(Commands.literal("disband")
                        .executes(ctx -> disbandRequest(ctx, root))
                        .then(Commands.literal("confirm")
                                .executes(ctx -> disbandConfirm(ctx, root))));
        // Extra branches are attached to the same builder before it is returned, so every
        // subcommand sits under the one root.
        MembershipCommands.addTo(builder, root);
        ClaimCommands.addTo(builder);
        return builder;
    }

    /**
     * Needs a player source; all name and eligibility checks happen inside ClanService.create,
     * whose exception reason is sent as the failure.
     */
    private static int create(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        try {
            Clan clan = ClanService.create(ctx.getSource().getServer(), player.getUUID(), name);
            ctx.getSource().sendSuccess(() -> Component.translatable(
                    "nutecclans.create.success", Terms.singular(), display(clan)), false);
            return 1;
        } catch (ClanActionException e) {
            ctx.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    private static int infoOwn(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Uses primaryClanOf, so a player in more than one clan only sees the info of that single
        // clan.
        Optional<Clan> clan = ClanSavedData.get(ctx.getSource().getServer()).primaryClanOf(player.getUUID());
        if (clan.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.error.not_in_group", Terms.singular()));
            return 0;
        }
        sendInfo(ctx.getSource(), clan.get());
        return 1;
    }

    private static int infoOther(CommandContext<CommandSourceStack> ctx, String query) {
        // The query is normalized before the lookup, but the failure message repeats the raw text
        // the user typed.
        Optional<Clan> clan = ClanSavedData.get(ctx.getSource().getServer()).byName(ClanService.normalizeName(query));
        if (clan.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.error.not_found", Terms.singular(), query));
            return 0;
        }
        sendInfo(ctx.getSource(), clan.get());
        return 1;
    }

    private static void sendInfo(CommandSourceStack source, Clan clan) {
        MinecraftServer server = source.getServer();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("nutecclans.info.header", display(clan)).withStyle(ChatFormatting.GOLD));
        lines.add(Component.translatable("nutecclans.info.owner", playerName(server, clan.owner())));

        // Copies the values so that sorting does not reorder the clan's own member map.
        List<ClanMember> members = new ArrayList<>(clan.members().values());
        // Orders members by rank index first, then by display name; two members with the same rank
        // index are listed alphabetically.
        members.sort(Comparator.comparingInt((ClanMember m) -> clan.rankIndexOf(m.player()))
                .thenComparing(m -> playerName(server, m.player())));
        MutableComponent memberList = Component.empty();
        for (int i = 0; i < members.size(); i++) {
            ClanMember m = members.get(i);
            if (i > 0) {
                memberList.append(", ");
            }
            // A member whose rank id no longer resolves is shown with "?" in place of a rank name.
            Component rankName = clan.rank(m.rankId()).map(r -> r.displayName())
                    .orElse(Component.literal("?"));
            memberList.append(Component.translatable("nutecclans.info.member_entry", playerName(server, m.player()), rankName));
        }
        lines.add(Component.translatable("nutecclans.info.members", members.size(), memberList));

        // A createdAt of zero or below counts as unknown, and the created line is left out.
        if (clan.createdAt() > 0L) {
            lines.add(Component.translatable("nutecclans.info.created", DATE.format(Instant.ofEpochMilli(clan.createdAt()))));
        }
        if (!clan.description().isEmpty()) {
            lines.add(Component.translatable("nutecclans.info.description", clan.description()));
        }
        // The MOTD is only shown to members and the console.
        if (!clan.motd().isEmpty() && isMemberOrConsole(source, clan)) {
            lines.add(Component.translatable("nutecclans.info.motd", clan.motd()));
        }

        // Each line goes out as its own chat message and is not broadcast.
        for (Component line : lines) {
            source.sendSuccess(() -> line, false);
        }
    }

    private static boolean isMemberOrConsole(CommandSourceStack source, Clan clan) {
        // getPlayer is null for any source that is not a player, so the console and command blocks
        // also count here.
        ServerPlayer player = source.getPlayer();
        return player == null || clan.isMember(player.getUUID());
    }

    private static int list(CommandContext<CommandSourceStack> ctx, int page) {
        // Copies the collection so that the sort below cannot reorder the saved data's own list.
        List<Clan> clans = new ArrayList<>(ClanSavedData.get(ctx.getSource().getServer()).all());
        CommandSourceStack source = ctx.getSource();
        if (clans.isEmpty()) {
            source.sendSuccess(() -> Component.translatable("nutecclans.list.empty", Terms.plural()), false);
            // Returns 0 when there are no clans; otherwise it returns the total clan count, not
            // the number of rows shown.
            return 0;
        }
        clans.sort(Comparator.comparing(c -> c.name().toLowerCase(Locale.ROOT)));
        // Ceiling division: 23 clans gives (23 + 9) / 10 = 3 pages.
        int pages = (clans.size() + LIST_PAGE_SIZE - 1) / LIST_PAGE_SIZE;
        // The page argument is at least 1 by its type and is clamped to the last page here; asking
        // for page 5 of 3 shows page 3.
        int p = Math.min(page, pages);
        source.sendSuccess(() -> Component.translatable("nutecclans.list.header",
                Terms.pluralCap(), clans.size(), p, pages).withStyle(ChatFormatting.GOLD), false);
        // For p = 3 and 23 clans this takes indices 20 to 23, and the min keeps the last page from
        // running past the end.
        for (Clan clan : clans.subList((p - 1) * LIST_PAGE_SIZE, Math.min(clans.size(), p * LIST_PAGE_SIZE))) {
            source.sendSuccess(() -> Component.translatable("nutecclans.list.entry", display(clan), clan.members().size()), false);
        }
        return clans.size();
    }

    /** Step one: an ownership check plus a clickable confirm prompt — nothing touches the
     *  clan. Re-issuing simply replaces the pending entry with a fresh expiry. */
    private static int disbandRequest(CommandContext<CommandSourceStack> ctx, String root) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        // Only the first owned clan found is considered, so at most one clan can be pending per
        // player.
        Optional<Clan> owned = ownedClan(ctx.getSource().getServer(), player.getUUID());
        if (owned.isEmpty()) {
            return failNotOwner(ctx, player);
        }
        Clan clan = owned.get();
        // The multiplication by 1000L is done in long arithmetic, so large configured values do
        // not overflow int.
        int seconds = ClanConfig.DISBAND_CONFIRM_SECONDS.get();
        // put replaces any earlier entry for this player, which resets the expiry and may retarget
        // it to another clan.
        PENDING_DISBANDS.put(player.getUUID(),
                new PendingDisband(clan.id(), System.currentTimeMillis() + seconds * 1000L));

        // Built from the same root, so the clickable button runs the confirm branch registered
        // under it.
        String confirmCommand = "/" + root + " disband confirm";
        Component button = Component.translatable("nutecclans.disband.confirm_button")
                .withStyle(s -> s.withColor(ChatFormatting.RED).withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, confirmCommand)));
        // The literal command text is shown next to the button for clients that cannot click it.
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.disband.confirm_prompt",
                Terms.singular(), display(clan), button, Component.literal(confirmCommand), seconds)
                .withStyle(ChatFormatting.YELLOW), false);
        return 1;
    }

    /** Step two: consumes the pending entry and, if it hasn't expired and the clan still
     *  exists, disbands it. */
    private static int disbandConfirm(CommandContext<CommandSourceStack> ctx, String root) throws CommandSyntaxException {
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        MinecraftServer server = ctx.getSource().getServer();
        // The entry is removed before any check, so an expired, missing-clan or refused confirm
        // still uses it up and the player has to request again.
        PendingDisband pending = PENDING_DISBANDS.remove(player.getUUID());
        // Strict less-than means a confirm at exactly expiresAt is still accepted.
        if (pending == null || pending.expiresAt() < System.currentTimeMillis()) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.error.no_pending_disband",
                    Component.literal("/" + root + " disband")));
            return 0;
        }
        // The clan is looked up again by its stored id; if it is gone, the player gets the
        // not-in-group message.
        Optional<Clan> clan = ClanSavedData.get(server).byId(pending.clanId());
        if (clan.isEmpty()) {
            ctx.getSource().sendFailure(Component.translatable("nutecclans.error.not_in_group", Terms.singular()));
            return 0;
        }
        Clan c = clan.get();
        try {
            // Acts on the clan chosen at request time. Any refusal from ClanService arrives as a
            // ClanActionException and its reason is sent back.
            ClanService.disband(server, player.getUUID(), c);
        } catch (ClanActionException e) {
            ctx.getSource().sendFailure(e.reason());
            return 0;
        }
        // Unlike the other messages here, this one passes true, so the success is also broadcast
        // to admins and logged.
        ctx.getSource().sendSuccess(() -> Component.translatable("nutecclans.disband.success",
                Terms.singularCap(), display(c)), true);
        return 1;
    }

    /** The first clan this player owns, if any. */
    private static Optional<Clan> ownedClan(MinecraftServer server, UUID player) {
        ClanSavedData data = ClanSavedData.get(server);
        // Walks the player's clans in the order clansOf gives them and stops at the first one
        // whose owner is this player.
        for (UUID id : data.clansOf(player)) {
            Optional<Clan> clan = data.byId(id);
            if (clan.isPresent() && clan.get().owner().equals(player)) {
                return clan;
            }
        }
        return Optional.empty();
    }

    private static int failNotOwner(CommandContext<CommandSourceStack> ctx, ServerPlayer player) {
        // Picks between "not owner" and "not in a clan" depending on whether the player belongs to
        // any clan at all.
        boolean inAny = !ClanSavedData.get(ctx.getSource().getServer()).clansOf(player.getUUID()).isEmpty();
        ctx.getSource().sendFailure(inAny
                ? Component.translatable("nutecclans.error.not_owner", Terms.singular())
                : Component.translatable("nutecclans.error.not_in_group", Terms.singular()));
        return 0;
    }

    /** The clan name, colored with the clan's color — the standard way to show a clan name. */
    public static MutableComponent display(Clan clan) {
        // Returns a fresh mutable component, so callers can style or append to it without side
        // effects.
        return Component.literal(clan.name()).withStyle(s -> s.withColor(clan.color()));
    }

    /** Offline-safe player name: online players first, then the profile cache, then the UUID. */
    private static String playerName(MinecraftServer server, UUID id) {
        // Online players come first, since their current name is already in memory.
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        if (online != null) {
            return online.getName().getString();
        }
        // The profile cache may be null or miss this id; in either case the UUID string is shown
        // instead.
        return Optional.ofNullable(server.getProfileCache())
                .flatMap(cache -> cache.get(id))
                .map(GameProfile::getName)
                .orElse(id.toString());
    }
}
