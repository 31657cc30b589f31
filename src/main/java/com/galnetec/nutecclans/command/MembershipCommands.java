/*
 * Registers the Brigadier subcommands for clan membership under a root literal supplied by the
 * caller, and runs them for the player who issued them. Each executor resolves the caller, looks
 * up their primary clan or pending invites, and hands the change to ClanService; a
 * ClanActionException becomes a failure message built from its reason. Tab completion comes from
 * four suggestion providers that read ClanSavedData and InviteManager each time suggestions are
 * requested. Transfer takes two steps: the bare form only prints a clickable button, and only the
 * form ending in the confirm literal performs the action. Executors return 1 on success and 0 on
 * failure; listInvites instead returns the number of invites.
 */
package com.galnetec.nutecclans.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.galnetec.nutecclans.data.Clan;
import com.galnetec.nutecclans.data.ClanActionException;
import com.galnetec.nutecclans.data.ClanSavedData;
import com.galnetec.nutecclans.data.ClanService;
import com.galnetec.nutecclans.data.InviteManager;
import com.galnetec.nutecclans.data.MemberAction;
import com.galnetec.nutecclans.data.Rank;
import com.galnetec.nutecclans.network.ClanGuiServer;
import com.galnetec.nutecclans.term.Terms;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The {@code /<root> <subcommand>} branches that manage membership:
 * invite/invites/accept/decline/leave and kick/promote/demote/
 * setrank/transfer.
 */
public final class MembershipCommands {

    /**
     * Private constructor, because the class holds only static members.
     */
    private MembershipCommands() {
    }

    /**
     * Suggests every online player name, unfiltered; invite looks its target up only among online
     * players, so these names match what it can find.
     */
    private static final SuggestionProvider<CommandSourceStack> ONLINE_PLAYERS =
            (context, builder) -> SharedSuggestionProvider.suggest(
                    context.getSource().getOnlinePlayerNames(), builder);

    /**
     * Suggests the other members of the caller's primary clan, leaving out the caller. Each member
     * UUID is turned into a name through ClanGuiServer.playerName.
     */
    private static final SuggestionProvider<CommandSourceStack> MEMBERS =
            (context, builder) -> {
                ServerPlayer player = context.getSource().getPlayer();
                // A non-player source has no clan to look up, so it gets an empty suggestion list
                // rather than an error.
                if (player == null) {
                    return builder.buildFuture();
                }
                MinecraftServer server = context.getSource().getServer();
                List<String> names = new ArrayList<>();
                // When the caller has no primary clan, ifPresent does nothing and the list stays
                // empty.
                ClanSavedData.get(server).primaryClanOf(player.getUUID())
                        .ifPresent(clan -> clan.members().keySet().stream()
                                .filter(uuid -> !uuid.equals(player.getUUID()))
                                .forEach(uuid -> names.add(ClanGuiServer.playerName(server, uuid))));
                return SharedSuggestionProvider.suggest(names, builder);
            };

    /**
     * Suggests the display name of each rank in the caller's primary clan, as a plain string. The
     * rank argument is a greedy string, so names containing spaces can still be completed.
     */
    private static final SuggestionProvider<CommandSourceStack> RANKS =
            (context, builder) -> {
                ServerPlayer player = context.getSource().getPlayer();
                if (player == null) {
                    return builder.buildFuture();
                }
                List<String> names = new ArrayList<>();
                ClanSavedData.get(context.getSource().getServer())
                        .primaryClanOf(player.getUUID())
                        .ifPresent(clan -> clan.ranks()
                                .forEach(rank -> names.add(rank.displayName().getString())));
                return SharedSuggestionProvider.suggest(names, builder);
            };

    /** Clan names the source player has a valid invite to. */
    private static final SuggestionProvider<CommandSourceStack> INVITING_GROUPS =
            (context, builder) -> {
                // Invites whose clan id no longer resolves through byId add no name.
                ServerPlayer player = context.getSource().getPlayer();
                if (player == null) {
                    return builder.buildFuture();
                }
                ClanSavedData data = ClanSavedData.get(context.getSource().getServer());
                List<String> names = new ArrayList<>();
                for (InviteManager.Invite invite : InviteManager.validFor(player.getUUID())) {
                    data.byId(invite.clanId()).ifPresent(clan -> names.add(clan.name()));
                }
                return SharedSuggestionProvider.suggest(names, builder);
            };

    /**
     * Adds membership subcommands under {@code root}. {@code rootName} is
     * only used to build the command text of the transfer confirmation
     * button.
     */
    public static void addTo(
            LiteralArgumentBuilder<CommandSourceStack> root,
            String rootName
    ) {
        // The invite target is a single word, matched by exact name against the online player
        // list.
        root.then(Commands.literal("invite")
                .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(ONLINE_PLAYERS)
                        .executes(context -> invite(context, StringArgumentType.getString(context, "player")))));
        root.then(Commands.literal("invites").executes(MembershipCommands::listInvites));

        // Accept and decline each have two forms. With no argument, respond uses the player's only
        // pending invite. With an argument, the rest of the input, spaces included, is taken as a
        // clan name.
        root.then(Commands.literal("accept")
                .executes(context -> respond(context, null, true))
                .then(Commands.argument("group", StringArgumentType.greedyString())
                        .suggests(INVITING_GROUPS)
                        .executes(context -> respond(context, StringArgumentType.getString(context, "group"), true))));
        root.then(Commands.literal("decline")
                .executes(context -> respond(context, null, false))
                .then(Commands.argument("group", StringArgumentType.greedyString())
                        .suggests(INVITING_GROUPS)
                        .executes(context -> respond(context, StringArgumentType.getString(context, "group"), false))));

        root.then(Commands.literal("leave").executes(MembershipCommands::leave));

        // kick, promote and demote share one node shape and differ only in the MemberAction passed
        // to member.
        root.then(memberCommand("kick", MemberAction.KICK));
        root.then(memberCommand("promote", MemberAction.PROMOTE));
        root.then(memberCommand("demote", MemberAction.DEMOTE));
        // The rank argument must come after the member, because a greedy string consumes the rest
        // of the input.
        root.then(Commands.literal("setrank")
                        .then(Commands.argument("member", StringArgumentType.word())
                                .suggests(MEMBERS)
                                .then(Commands.argument("rank", StringArgumentType.greedyString())
                                        .suggests(RANKS)
                                        .executes(context -> setRank(
                                                context,
                                                StringArgumentType.getString(context, "member"),
                                                StringArgumentType.getString(context, "rank"))))));
        // The form without confirm only prints the prompt. The form with confirm runs member with
        // TRANSFER, using the member name typed on that command line.
        root.then(Commands.literal("transfer")
                .then(Commands.argument("member", StringArgumentType.word())
                        .suggests(MEMBERS)
                        .executes(context -> transferPrompt(
                                context,
                                rootName,
                                StringArgumentType.getString(context, "member")))
                        .then(Commands.literal("confirm")
                                .executes(context -> member(
                                        context,
                                        StringArgumentType.getString(context, "member"),
                                        MemberAction.TRANSFER)))));
    }

    /**
     * Builds a literal followed by a single-word member argument, with member suggestions, that
     * runs member with the given action.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> memberCommand(String literal, MemberAction action) {
        return Commands.literal(literal)
                .then(Commands.argument("member", StringArgumentType.word())
                        .suggests(MEMBERS)
                        .executes(context -> member(
                                context,
                                StringArgumentType.getString(context, "member"),
                                action)));
    }

    /**
     * An offline or unknown target is rejected with player_offline before ClanService is called.
     * The success message uses the target's own name from the ServerPlayer, not the typed text.
     */
    private static int invite(CommandContext<CommandSourceStack> context, String targetName)
            throws CommandSyntaxException {
        // getPlayerOrException throws a CommandSyntaxException for a non-player source, and
        // Brigadier reports it as a command error.
        ServerPlayer player = context.getSource().getPlayerOrException();
        ServerPlayer target = context.getSource().getServer().getPlayerList().getPlayerByName(targetName);
        if (target == null) {
            context.getSource().sendFailure(Component.translatable("nutecclans.error.player_offline", targetName));
            return 0;
        }
        try {
            ClanService.invite(context.getSource().getServer(), player.getUUID(), target);
            context.getSource().sendSuccess(
                    () -> Component.translatable("nutecclans.invite.sent", target.getName().getString()),
                    false);
            return 1;
        } catch (ClanActionException e) {
            context.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    /**
     * Sends a header and then one line per invite, showing the clan and the name of the inviter.
     * The header and the return value count every invite from validFor, including any whose clan
     * byId no longer finds; those invites print no entry line.
     */
    private static int listInvites(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        MinecraftServer server = context.getSource().getServer();
        List<InviteManager.Invite> invites = InviteManager.validFor(player.getUUID());
        // Having no invites is reported as a normal message, not a failure, but the command still
        // returns 0.
        if (invites.isEmpty()) {
            context.getSource().sendSuccess(() -> Component.translatable("nutecclans.invite.none"), false);
            return 0;
        }
        ClanSavedData data = ClanSavedData.get(server);
        context.getSource().sendSuccess(
                () -> Component.translatable("nutecclans.invite.list_header", invites.size()).withStyle(ChatFormatting.GOLD),
                false);
        for (InviteManager.Invite invite : invites) {
            data.byId(invite.clanId()).ifPresent(clan -> context.getSource().sendSuccess(
                    () -> Component.translatable(
                            "nutecclans.invite.list_entry",
                            ClanCommands.display(clan),
                            ClanGuiServer.playerName(server, invite.inviter())),
                    false));
        }
        return invites.size();
    }

    /**
     * Accepts or declines an invite; without a group name the player's
     * only pending invite is used.
     */
    private static int respond(
            CommandContext<CommandSourceStack> context,
            String groupName,
            boolean accept
    ) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        MinecraftServer server = context.getSource().getServer();
        // An empty result means different things in the two forms. With no name, the player has
        // either zero or several invites and is asked to pick one. With a name, either no clan has
        // that name or it has not invited the player.
        Optional<UUID> clanId = resolveInvite(server, player.getUUID(), groupName);
        if (clanId.isEmpty()) {
            context.getSource().sendFailure(
                    Component.translatable(
                            groupName == null ? "nutecclans.error.pick_invite" : "nutecclans.error.no_invite",
                            Terms.singular()));
            return 0;
        }
        try {
            // accept returns the clan that was joined, which is used in the message; decline
            // returns nothing this method uses.
            if (accept) {
                Clan clan = ClanService.accept(server, player.getUUID(), clanId.get());
                context.getSource().sendSuccess(
                        () -> Component.translatable("nutecclans.join.self", Terms.singular(), ClanCommands.display(clan)),
                        false);
            } else {
                ClanService.decline(server, player.getUUID(), clanId.get());
                context.getSource().sendSuccess(
                        () -> Component.translatable("nutecclans.invite.declined_self"),
                        false);
            }
            return 1;
        } catch (ClanActionException e) {
            context.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    /**
     * With no name, exactly one valid invite is required: for example, with two pending invites it
     * returns empty. With a name, the text is first passed through ClanService.normalizeName, then
     * looked up with byName. The clan id is kept only if InviteManager.has confirms an invite from
     * that clan.
     */
    private static Optional<UUID> resolveInvite(MinecraftServer server, UUID player, String groupName) {
        List<InviteManager.Invite> invites = InviteManager.validFor(player);
        if (groupName == null) {
            return invites.size() == 1 ? Optional.of(invites.get(0).clanId()) : Optional.empty();
        }
        Optional<Clan> clan = ClanSavedData.get(server).byName(ClanService.normalizeName(groupName));
        return clan.map(Clan::id).filter(id -> InviteManager.has(player, id));
    }

    private static int leave(CommandContext<CommandSourceStack> context)
            throws CommandSyntaxException {
        // ClanService.leave chooses which clan to leave and returns it, so the message can name
        // it.
        ServerPlayer player = context.getSource().getPlayerOrException();
        try {
            Clan clan = ClanService.leave(context.getSource().getServer(), player.getUUID());
            context.getSource().sendSuccess(
                    () -> Component.translatable("nutecclans.leave.self", Terms.singular(), ClanCommands.display(clan)),
                    false);
            return 1;
        } catch (ClanActionException e) {
            context.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    /**
     * Looks the target up by name only within the caller's primary clan, so a name outside that
     * clan fails with not_member before ClanService runs. The method sends no success message of
     * its own.
     */
    private static int member(
            CommandContext<CommandSourceStack> context,
            String memberName,
            MemberAction action
    ) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        MinecraftServer server = context.getSource().getServer();
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (clan.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("nutecclans.error.not_in_group", Terms.singular()));
            return 0;
        }
        Optional<UUID> target = ClanService.memberByName(server, clan.get(), memberName);
        if (target.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("nutecclans.error.not_member", memberName, Terms.singular()));
            return 0;
        }
        try {
            // Whether the caller may act on the target is decided by ClanService; a refusal
            // arrives as a ClanActionException.
            ClanService.memberAction(server, player.getUUID(), target.get(), action);
            return 1;
        } catch (ClanActionException e) {
            context.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    /**
     * Performs three lookups in order (the caller's clan, then the member, then the rank), and
     * each one that fails stops with its own error.
     */
    private static int setRank(
            CommandContext<CommandSourceStack> context,
            String memberName,
            String rankName
    ) throws CommandSyntaxException {
        ServerPlayer player = context.getSource().getPlayerOrException();
        MinecraftServer server = context.getSource().getServer();
        Optional<Clan> clan = ClanSavedData.get(server).primaryClanOf(player.getUUID());
        if (clan.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("nutecclans.error.not_in_group", Terms.singular()));
            return 0;
        }
        Optional<UUID> target = ClanService.memberByName(server, clan.get(), memberName);
        if (target.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("nutecclans.error.not_member", memberName, Terms.singular()));
            return 0;
        }
        // The rank is looked up by name within the caller's clan and passed to ClanService by its
        // id.
        Optional<Rank> rank = ClanService.rankByName(clan.get(), rankName);
        if (rank.isEmpty()) {
            context.getSource().sendFailure(Component.translatable("nutecclans.error.invalid_rank"));
            return 0;
        }
        try {
            ClanService.setRank(server, player.getUUID(), target.get(), rank.get().id());
            return 1;
        } catch (ClanActionException e) {
            context.getSource().sendFailure(e.reason());
            return 0;
        }
    }

    /**
     * First step of the transfer confirmation: shows a button that runs
     * the {@code confirm} form of the command under {@code rootName}.
     */
    private static int transferPrompt(
            CommandContext<CommandSourceStack> context,
            String rootName,
            String memberName
    ) throws CommandSyntaxException {
        // Called only for its exception, so a non-player source fails at the prompt step just as
        // it would at the confirm step.
        context.getSource().getPlayerOrException();
        // The confirm command is rebuilt from the root name and the member name as typed. For
        // example, root "clan" and member "Alex" give "/clan transfer Alex confirm".
        String command = "/" + rootName + " transfer " + memberName + " confirm";
        // The button reuses the translation key of the disband confirm button, styled gold and
        // bold, and clicking it runs the command built above.
        Component button = Component.translatable("nutecclans.disband.confirm_button")
                .withStyle(style -> style
                        .withColor(ChatFormatting.GOLD)
                        .withBold(true)
                        .withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command)));
        // The prompt shows the full command text alongside the button.
        context.getSource().sendSuccess(
                () -> Component.translatable(
                        "nutecclans.transfer.confirm_prompt",
                        memberName,
                        Terms.singular(),
                        button,
                        Component.literal(command)).withStyle(ChatFormatting.YELLOW),
                false);
        // Returns 1 even though nothing has been transferred yet; the change happens only when the
        // confirm form runs.
        return 1;
    }
}
