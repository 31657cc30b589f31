/*
 * Declares the mod's server settings as a NeoForge ModConfigSpec and offers helpers that read
 * them. The static block pushes one named section at a time on a shared builder, defines that
 * section's entries, pops it, and finally builds SPEC, so each key lands in the section opened
 * just before it. The public handles are read by other code, and getOr makes reads fall back to
 * given defaults until SPEC reports it is loaded. The naming helpers chain: groupName feeds
 * groupNamePlural, and both feed commandRootCandidates. The two validators serve twice: as spec
 * validators for single values and list elements, and again when values are read.
 */
package com.galnetec.nutecclans.config;

import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * All tunables.
 *
 * <p>{@link #getOr} falls back to the given default until the config has loaded.
 */
public final class ClanConfig {

    /**
     * Declared before the static block because Java runs static initializers in textual order, so
     * the builder exists when the block starts defining entries; every define call attaches to
     * whichever section was pushed last.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    // --- terminology: what groups are called ---
    /** Used when nothing (valid) is configured. */
    public static final String DEFAULT_NAME = "Clan";

    /**
     * Checked by isValidWord when the config is loaded, and checked again by groupName after
     * stripping whitespace.
     */
    public static final ModConfigSpec.ConfigValue<String> GROUP_NAME;
    public static final ModConfigSpec.ConfigValue<String> GROUP_NAME_PLURAL;
    /**
     * No validator is attached here, so any string is stored; commandRootCandidates lowercases it
     * and checks it with isValidCommandName, and ignores it when it fails.
     */
    public static final ModConfigSpec.ConfigValue<String> COMMAND_ROOT_OVERRIDE;
    /**
     * Each list element must pass isValidCommandName, so aliases are lowercase letters, digits or
     * underscores, at most 32 characters.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> COMMAND_ALIASES;

    // --- groups ---
    public static final ModConfigSpec.BooleanValue ONE_GROUP_PER_PLAYER;
    /**
     * Each of the two length bounds is range-checked on its own (1 to 64); this class does not
     * compare the minimum with the maximum.
     */
    public static final ModConfigSpec.IntValue NAME_MIN_LENGTH;
    public static final ModConfigSpec.IntValue NAME_MAX_LENGTH;
    /**
     * Ranges from 5 to 600 seconds, so a confirmation lasts between five seconds and ten minutes.
     */
    public static final ModConfigSpec.IntValue DISBAND_CONFIRM_SECONDS;
    /** How long an invite stays valid. Invites do not survive a server restart. */
    public static final ModConfigSpec.IntValue INVITE_EXPIRE_MINUTES;
    public static final ModConfigSpec.IntValue MOTD_MAX_LENGTH;
    public static final ModConfigSpec.IntValue DESCRIPTION_MAX_LENGTH;
    public static final ModConfigSpec.IntValue STATEMENT_MAX_LENGTH;
    public static final ModConfigSpec.IntValue TEXT_MAX_LINES;
    public static final ModConfigSpec.IntValue MAX_RANKS;
    public static final ModConfigSpec.IntValue JOIN_REQUEST_EXPIRE_DAYS;
    /**
     * Counts open requests per player, not per group.
     */
    public static final ModConfigSpec.IntValue MAX_PENDING_REQUESTS;
    /** 0 = unlimited. */
    public static final ModConfigSpec.IntValue MAX_MEMBERS;

    // --- claims ---
    public static final ModConfigSpec.IntValue BASE_CLAIMS;
    /**
     * Used with BASE_CLAIMS and MAX_CLAIMS as limit = base + perMember × members, capped when the
     * cap is non-zero; with defaults and 4 members that is 9 + 3 × 4 = 21, well under the cap of
     * 100.
     */
    public static final ModConfigSpec.IntValue CLAIMS_PER_MEMBER;
    /** Hard cap on the total claim limit, regardless of member count. 0 = no cap. */
    public static final ModConfigSpec.IntValue MAX_CLAIMS;
    /** What happens when a group holds more chunks than its limit, e.g. after members left. */
    public static final ModConfigSpec.EnumValue<OverLimitAction> OVER_LIMIT_ACTION;
    /** GRACE mode: hours of <em>server running time</em> the group has to fix it before auto-unclaim. */
    public static final ModConfigSpec.IntValue OVER_LIMIT_GRACE_HOURS;
    /**
     * When both this and REQUIRE_CONNECTED_TO_HOME are on, the home rule is the stricter one,
     * since a chunk connected to home also touches an existing claim.
     */
    public static final ModConfigSpec.BooleanValue REQUIRE_ADJACENT;
    public static final ModConfigSpec.BooleanValue REQUIRE_CONNECTED_TO_HOME;
    /** How far (in chunks) from the player a chunk may be claimed from the map. 0 = unlimited. */
    public static final ModConfigSpec.IntValue MAX_CLAIM_DISTANCE;
    /** No claims within this many blocks of the world spawn. 0 = off. Admin claims bypass it. */
    public static final ModConfigSpec.IntValue SPAWN_PROTECTION_RADIUS;
    /** Minimum gap (in chunks) between two different groups' claims. 0 = can touch. */
    public static final ModConfigSpec.IntValue BUFFER_CHUNKS;
    /** true: claims only allowed in the listed dimensions. false: allowed everywhere except the listed ones. */
    public static final ModConfigSpec.BooleanValue DIMENSIONS_ARE_ALLOW_LIST;
    /**
     * How this list is read depends on DIMENSIONS_ARE_ALLOW_LIST; with the defaults (deny list,
     * empty list) no dimension is excluded.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> CLAIM_DIMENSIONS;
    /**
     * Only the opening radius; the configured range of 2 to 32 sits inside the zoom span named in
     * its comment only at the top end.
     */
    public static final ModConfigSpec.IntValue MAP_RADIUS;

    // --- protection: applied to all claimed land. Per-group flags may only relax these ---
    public static final ModConfigSpec.BooleanValue PROTECT_BUILDING;
    /**
     * Unlike the other protection toggles, this one concerns players hurting players rather than
     * changes to land.
     */
    public static final ModConfigSpec.BooleanValue NO_FRIENDLY_FIRE;
    public static final ModConfigSpec.BooleanValue PROTECT_EXPLOSIONS;
    public static final ModConfigSpec.BooleanValue PROTECT_FIRE;
    public static final ModConfigSpec.BooleanValue PROTECT_FLUIDS;
    public static final ModConfigSpec.BooleanValue PROTECT_PISTONS;
    public static final ModConfigSpec.BooleanValue PROTECT_MOB_GRIEFING;
    /** Which per-group land flags may be turned on at all. Remove ids here to prohibit a whole option. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_LAND_OPTIONS;
    /**
     * Switches the denial notices off as a whole; the protections themselves still apply.
     */
    public static final ModConfigSpec.BooleanValue DENIED_MESSAGE;

    // --- container locks & logs ---
    public static final ModConfigSpec.IntValue CONTAINER_LOG_SIZE;
    public static final ModConfigSpec.IntValue CONTAINER_LOG_DAYS;
    /** Each group's audit log (joins, ranks, claims, settings …). */
    public static final ModConfigSpec.IntValue AUDIT_LOG_SIZE;
    /**
     * Age limit in days for the group history, applied together with AUDIT_LOG_SIZE.
     */
    public static final ModConfigSpec.IntValue AUDIT_LOG_DAYS;

    // --- group boards ---
    public static final ModConfigSpec.IntValue BOARD_MAX_LENGTH;
    /** Oldest UNPINNED posts are dropped first when the limit is reached. */
    public static final ModConfigSpec.IntValue BOARD_MAX_POSTS;
    /**
     * The chat notice goes to members online at posting time; the login notice covers those who
     * were not.
     */
    public static final ModConfigSpec.BooleanValue BOARD_CHAT_NOTICE;
    public static final ModConfigSpec.BooleanValue BOARD_LOGIN_NOTICE;

    // --- chat & home & territory messages ---
    public static final ModConfigSpec.BooleanValue CHAT_TAG;
    public static final ModConfigSpec.IntValue HOME_WARMUP_SECONDS;
    /**
     * Both home timers are in seconds; a warmup of 0 teleports at once, a cooldown of 0 allows
     * immediate reuse.
     */
    public static final ModConfigSpec.IntValue HOME_COOLDOWN_SECONDS;
    public static final ModConfigSpec.BooleanValue HOME_ACROSS_DIMENSIONS;
    /**
     * Stored in the config by constant name, so the file must hold one of TITLE, ACTIONBAR or OFF.
     */
    public static final ModConfigSpec.EnumValue<TerritoryMessages> TERRITORY_MESSAGES;

    // --- nametags / map ---
    /** Show the group rank name above a player's nametag. */
    public static final ModConfigSpec.BooleanValue SHOW_RANK_ABOVE_NAME;
    /** Show online members' dimension in the group roster (visible to members of that group only). */
    public static final ModConfigSpec.BooleanValue SHOW_MEMBER_LOCATION;
    /** Show online members of your own and allied groups on the claim map. */
    public static final ModConfigSpec.BooleanValue SHOW_PLAYERS_ON_MAP;

    /** What happens to chunks beyond an over-limit group's member-based capacity. */
    public enum OverLimitAction {
        /** Keep the chunks, just block new claims beyond the limit. */
        KEEP,
        /** Unclaim the excess immediately, most recently claimed first, home chunk excepted. */
        UNCLAIM,
        /** Give the group a grace period (in server running time), then unclaim. */
        GRACE
    }

    /** How players learn about entering/leaving claimed land. */
    public enum TerritoryMessages {
        /**
         * Constant names are what users type in the config file, so renaming one would stop
         * existing files from matching it.
         */
        TITLE, ACTIONBAR, OFF
    }

    /**
     * Assigned only at the end of the static block, after every entry has been defined and every
     * section popped.
     */
    public static final ModConfigSpec SPEC;

    static {
        // Opens the "terminology" section; every push in this block is paired with a pop before
        // the next section starts, and a missing pop would nest the following sections inside this
        // one.
        BUILDER.comment("What groups are called. The word is used everywhere: GUI, messages and the command.")
                .push("terminology");
        // The default "Clan" passes isValidWord, so a freshly created config is always valid.
        GROUP_NAME = BUILDER
                .comment("One word, e.g. Clan, Guild, Team, Faction, Tribe. Letters only.",
                        "The command is the lowercase word (/clan). If that command already exists (e.g. vanilla /team),",
                        "the plural is used instead (/teams).")
                .define("groupName", DEFAULT_NAME, ClanConfig::isValidWord);
        // The validator accepts either the empty string (meaning "derive the plural") or a single
        // valid word; anything else is rejected.
        GROUP_NAME_PLURAL = BUILDER
                .comment("Optional plural (one word). Leave empty to build it automatically (Clan -> Clans, Army -> Armies).")
                .define("groupNamePlural", "", o -> o instanceof String s && (s.isEmpty() || isValidWord(s)));
        COMMAND_ROOT_OVERRIDE = BUILDER
                .comment("Command root to use instead of the automatic one. Leave empty for automatic. "
                        + "Lowercase letters, digits and _ only.")
                .define("commandRootOverride", "");
        // An empty list is allowed; names that clash with existing commands are handled at
        // registration time, not here.
        COMMAND_ALIASES = BUILDER
                .comment("Extra command roots that behave exactly like the main one. Names already used by another command are skipped.")
                .defineListAllowEmpty("commandAliases", List.of(), () -> "", ClanConfig::isValidCommandName);
        BUILDER.pop();

        BUILDER.comment("Group creation and membership rules.").push("groups");
        ONE_GROUP_PER_PLAYER = BUILDER
                .comment("If true, a player can only belong to one group at a time.")
                .define("oneGroupPerPlayer", true);
        // The defaults of 3 and 24 give group names between three and twenty-four characters.
        NAME_MIN_LENGTH = BUILDER.defineInRange("nameMinLength", 3, 1, 64);
        NAME_MAX_LENGTH = BUILDER.defineInRange("nameMaxLength", 24, 1, 64);
        DISBAND_CONFIRM_SECONDS = BUILDER
                .comment("How long a disband confirmation stays valid.")
                .defineInRange("disbandConfirmSeconds", 30, 5, 600);
        // The upper bound 24 * 60 = 1440 minutes caps invite lifetime at one day.
        INVITE_EXPIRE_MINUTES = BUILDER
                .comment("How long an invite stays valid. Invites are not kept across server restarts.")
                .defineInRange("inviteExpireMinutes", 10, 1, 24 * 60);
        MOTD_MAX_LENGTH = BUILDER
                .comment("Longest message of the day, in characters.")
                .defineInRange("motdMaxLength", 200, 10, 1000);
        DESCRIPTION_MAX_LENGTH = BUILDER
                .comment("Longest members-only description, in characters.")
                .defineInRange("descriptionMaxLength", 500, 10, 2000);
        STATEMENT_MAX_LENGTH = BUILDER
                .comment("Longest public statement shown to other groups, in characters.")
                .defineInRange("statementMaxLength", 300, 10, 2000);
        // One limit shared by all three free-text fields, unlike their separate character limits.
        TEXT_MAX_LINES = BUILDER
                .comment("Most lines (line breaks) allowed in the message of the day, description and public statement.")
                .defineInRange("textMaxLines", 12, 1, 50);
        // The minimum of 2 guarantees at least one rank below the owner rank.
        MAX_RANKS = BUILDER
                .comment("Maximum ranks per group, including the top (owner) rank.")
                .defineInRange("maxRanks", 10, 2, 64);
        JOIN_REQUEST_EXPIRE_DAYS = BUILDER
                .comment("Unanswered join requests are removed after this many days.")
                .defineInRange("joinRequestExpireDays", 7, 1, 365);
        MAX_PENDING_REQUESTS = BUILDER
                .comment("How many join requests one player can have open at the same time.")
                .defineInRange("maxPendingRequests", 5, 1, 50);
        // 0 is the default and means no member limit; any positive value up to 10000 is a real
        // cap.
        MAX_MEMBERS = BUILDER
                .comment("Maximum members per group. 0 = no limit.")
                .defineInRange("maxMembers", 0, 0, 10000);
        BUILDER.pop();

        BUILDER.comment("Chunk claiming.").push("claims");
        BASE_CLAIMS = BUILDER
                .comment("Chunks every group may claim, before the per-member bonus.")
                .defineInRange("baseClaims", 9, 0, 100_000);
        CLAIMS_PER_MEMBER = BUILDER
                .comment("Extra chunks per member (limit = baseClaims + claimsPerMember x members, capped by maxClaims).")
                .defineInRange("claimsPerMember", 3, 0, 100_000);
        MAX_CLAIMS = BUILDER
                .comment("Most chunks a group can ever claim, however many members it has. 0 = no cap.",
                        "If a group shrinks below its claim count it keeps its chunks but can't claim more.")
                .defineInRange("maxClaims", 100, 0, 1_000_000);
        // Defaults to KEEP, the only mode that never unclaims anything.
        OVER_LIMIT_ACTION = BUILDER
                .comment("When a group has more chunks than its limit (e.g. after members left):",
                        "KEEP = it keeps them but can't claim more. UNCLAIM = the extra chunks are unclaimed right away (newest first).",
                        "GRACE = members get overLimitGraceHours to unclaim chunks or invite members; after that the extra chunks are unclaimed (newest first).",
                        "The home chunk is never removed automatically.")
                .defineEnum("overLimitAction", OverLimitAction.KEEP);
        // The bound 24 * 365 = 8760 hours gives at most one year of running time; the minimum is
        // one hour.
        OVER_LIMIT_GRACE_HOURS = BUILDER
                .comment("Hours of server running time a group gets to fix being over its limit (GRACE only). The clock pauses while the server is off.")
                .defineInRange("overLimitGraceHours", 48, 1, 24 * 365);
        REQUIRE_ADJACENT = BUILDER
                .comment("If true, a group's claims (after its first one in a dimension) must touch one of its existing claims.")
                .define("requireAdjacent", false);
        REQUIRE_CONNECTED_TO_HOME = BUILDER
                .comment("If true and a group has set its home, all its claims must form one connected area with the home chunk",
                        "(new claims must touch it, and unclaiming may not cut chunks off from it). Claims in other dimensions are then refused.")
                .define("requireConnectedToHome", false);
        MAX_CLAIM_DISTANCE = BUILDER
                .comment("How far from the player (in chunks) a chunk may be claimed from the map. 0 = any distance.")
                .defineInRange("maxClaimDistance", 0, 0, 100_000);
        // Measured in blocks, not chunks, unlike MAX_CLAIM_DISTANCE and BUFFER_CHUNKS.
        SPAWN_PROTECTION_RADIUS = BUILDER
                .comment("Groups can't claim chunks that come within this many blocks of the world spawn (0 = off).",
                        "Admin claims (/<root>admin adminclaim) still can.")
                .defineInRange("spawnProtectionRadius", 100, 0, 100_000);
        // Capped at 16 chunks of gap between different groups.
        BUFFER_CHUNKS = BUILDER
                .comment("Minimum gap, in chunks, between claims of different groups. 0 = claims may touch.")
                .defineInRange("bufferChunks", 0, 0, 16);
        DIMENSIONS_ARE_ALLOW_LIST = BUILDER
                .comment("false: claiming is allowed everywhere except the dimensions listed below.",
                        "true: claiming is only allowed in the dimensions listed below.")
                .define("dimensionsAreAllowList", false);
        // Elements are rejected if blank; "minecraft:the_end" is only the value offered for a
        // newly added element, the default list itself is empty.
        CLAIM_DIMENSIONS = BUILDER
                .comment("Dimension ids, e.g. \"minecraft:the_end\".")
                .defineListAllowEmpty("dimensions", List.of(), () -> "minecraft:the_end",
                        o -> o instanceof String s && !s.isBlank());
        MAP_RADIUS = BUILDER
                .comment("Chunks shown in each direction when the claim map opens (players can zoom from 4 to 32).")
                .defineInRange("mapRadius", 8, 2, 32);
        BUILDER.pop();

        BUILDER.comment("What claimed land is protected from. Groups can relax a protection for their own land",
                "(or single chunks) in the GUI, but only with the options listed in allowedLandOptions.").push("protection");
        // The first of the server-wide protections; per the section comment, groups can only relax
        // these through the land options allowed below.
        PROTECT_BUILDING = BUILDER
                .comment("Outsiders can't break, place or use things on claimed land, or pick up items there that they didn't drop;",
                        "members need the matching rank permissions.")
                .define("building", true);
        NO_FRIENDLY_FIRE = BUILDER
                .comment("Members of the same group, and allied groups, can't hurt each other. Otherwise PvP is left to the server.")
                .define("noFriendlyFire", true);
        PROTECT_EXPLOSIONS = BUILDER
                .comment("Explosions don't break blocks (or item frames, armor stands, animals) on claimed land.")
                .define("explosions", true);
        PROTECT_FIRE = BUILDER
                .comment("Fire doesn't spread into or burn blocks on claimed land; lava doesn't set it alight.")
                .define("fire", true);
        PROTECT_FLUIDS = BUILDER
                .comment("Water and lava from outside don't flow into claimed land.")
                .define("fluids", true);
        PROTECT_PISTONS = BUILDER
                .comment("Pistons outside a claim can't push or pull blocks inside it.")
                .define("pistons", true);
        PROTECT_MOB_GRIEFING = BUILDER
                .comment("Mobs (endermen, ravagers, ...) can't change blocks on claimed land. Villagers still farm.")
                .define("mobGriefing", true);
        // The default lists twelve option ids; the element validator checks only that each entry
        // is a String, so the spec itself does not check entries against those ids.
        ALLOWED_LAND_OPTIONS = BUILDER
                .comment("Land options groups may turn on for their land. Remove an id to forbid it:",
                        "public_natural, public_harvest, public_place, public_doors, no_mob_spawn,",
                        "allow_explosions, allow_fire, allow_fluids, allow_pistons, allow_mob_griefing, public_pickup, keep_out")
                .defineListAllowEmpty("allowedLandOptions", List.of(
                                "public_natural", "public_harvest", "public_place", "public_doors", "no_mob_spawn",
                                "allow_explosions", "allow_fire", "allow_fluids", "allow_pistons", "allow_mob_griefing",
                                "public_pickup", "keep_out"),
                        () -> "public_doors", o -> o instanceof String);
        DENIED_MESSAGE = BUILDER
                .comment("Tell players (above the hotbar) when something was blocked because of a claim.")
                .define("deniedMessage", true);
        BUILDER.pop();

        BUILDER.comment("Container locks and logs.").push("containers");
        // Both container limits apply per container, not per group.
        CONTAINER_LOG_SIZE = BUILDER
                .comment("Most log entries kept per container (oldest are dropped).")
                .defineInRange("logSize", 100, 10, 1000);
        CONTAINER_LOG_DAYS = BUILDER
                .comment("Log entries older than this many days are dropped.")
                .defineInRange("logMaxDays", 30, 1, 365);
        AUDIT_LOG_SIZE = BUILDER
                .comment("Most entries kept in each group's history (joins, ranks, claims, settings ...).")
                .defineInRange("auditLogSize", 500, 50, 10_000);
        AUDIT_LOG_DAYS = BUILDER
                .comment("Group history entries older than this many days are dropped.")
                .defineInRange("auditLogMaxDays", 60, 1, 3650);
        BUILDER.pop();

        BUILDER.comment("Each group's message board.").push("board");
        // Posts are limited to between 10 and 4000 characters, 500 by default.
        BOARD_MAX_LENGTH = BUILDER.comment("Longest post, in characters.").defineInRange("maxPostLength", 500, 10, 4000);
        // When the post count reaches the limit, unpinned posts go first, oldest first; the
        // minimum of 5 keeps at least a few posts on every board.
        BOARD_MAX_POSTS = BUILDER
                .comment("Most posts kept per board; the oldest unpinned ones are removed first.")
                .defineInRange("maxPosts", 100, 5, 1000);
        BOARD_CHAT_NOTICE = BUILDER.comment("Tell online members in chat when someone posts.").define("chatNotice", true);
        BOARD_LOGIN_NOTICE = BUILDER.comment("Tell members how many unread posts there are when they log in.").define("loginNotice", true);
        BUILDER.pop();

        BUILDER.comment("Chat, home teleport and territory messages.").push("extras");
        CHAT_TAG = BUILDER
                .comment("Show [group name] in the group's color in front of members' public chat messages.")
                .define("chatTag", true);
        HOME_WARMUP_SECONDS = BUILDER
                .comment("Seconds a player must stand still before /<root> home teleports them (0 = instant). Moving or taking damage cancels.")
                .defineInRange("homeWarmupSeconds", 5, 0, 120);
        // The upper bound 24 * 60 * 60 = 86400 seconds is one day.
        HOME_COOLDOWN_SECONDS = BUILDER
                .comment("Seconds before a player can use /<root> home again.")
                .defineInRange("homeCooldownSeconds", 60, 0, 24 * 60 * 60);
        HOME_ACROSS_DIMENSIONS = BUILDER
                .comment("Allow teleporting home from another dimension.")
                .define("homeAcrossDimensions", true);
        TERRITORY_MESSAGES = BUILDER
                .comment("What players see when they walk into or out of claimed land: "
                        + "TITLE (middle of the screen), ACTIONBAR (above the hotbar) or OFF.")
                .defineEnum("territoryMessages", TerritoryMessages.TITLE);
        BUILDER.pop();

        BUILDER.comment("What other players see.").push("display");
        SHOW_RANK_ABOVE_NAME = BUILDER
                .comment("Show a group member's rank name above their nametag. Players not in a group show nothing extra.")
                .define("showRankAboveName", true);
        SHOW_MEMBER_LOCATION = BUILDER
                .comment("Show online members' dimension in the group roster (visible to their own group only).")
                .define("showMemberLocation", true);
        // Limited to the viewer's current dimension, and only to own and allied groups.
        SHOW_PLAYERS_ON_MAP = BUILDER
                .comment("Show online members of your own and allied groups on the claim map (same dimension only).")
                .define("showPlayersOnMap", true);
        BUILDER.pop();

        // Must come after the last pop; everything defined above becomes part of this one spec.
        SPEC = BUILDER.build();
    }

    /**
     * Only static members exist, so instances are never needed.
     */
    private ClanConfig() {}

    // ---- accessors: fall back to the default until the config is loaded ----

    public static <T> T getOr(Supplier<T> getter, T fallback) {
        // The getter is called only once SPEC is loaded; before that the fallback is returned
        // without touching the config value.
        return SPEC.isLoaded() ? getter.get() : fallback;
    }

    /**
     * Accepts a non-null String of 1 to 24 characters, all letters by Character.isLetter, so
     * "Guild" and accented letters pass while "Clan2", "Dark Knights" or an empty string fail; any
     * non-String, including null, returns false.
     */
    public static boolean isValidWord(Object o) {
        return o instanceof String s && !s.isEmpty() && s.length() <= 24 && s.chars().allMatch(Character::isLetter);
    }

    /** The configured group name, or {@link #DEFAULT_NAME} if it is not a usable single word. */
    public static String groupName() {
        // Stripping first means a configured " Guild " still counts as valid; before load, and for
        // anything invalid, the result is DEFAULT_NAME.
        String name = getOr(GROUP_NAME::get, DEFAULT_NAME).strip();
        return isValidWord(name) ? name : DEFAULT_NAME;
    }

    /** Optional plural, or the simple English plural of {@link #groupName()}. */
    public static String groupNamePlural() {
        // An explicitly configured plural wins when it is a valid word; an empty or invalid one
        // falls through to the rules below, which work on the lowercased name but append to the
        // original casing.
        String plural = getOr(GROUP_NAME_PLURAL::get, "").strip();
        if (isValidWord(plural)) return plural;
        String name = groupName();
        String lower = name.toLowerCase(Locale.ROOT);
        // Sibilant endings take "es": "Box" becomes "Boxes", "Church" becomes "Churches", "Bus"
        // becomes "Buses".
        if (lower.endsWith("s") || lower.endsWith("x") || lower.endsWith("z")
                || lower.endsWith("ch") || lower.endsWith("sh")) {
            return name + "es";
        }
        // A consonant before the final y turns y into "ies" ("Army" gives "Armies"), while a vowel
        // keeps it ("Day" gives "Days"); the length check keeps charAt from reading index -1 for a
        // one-letter name.
        if (lower.length() > 1 && lower.endsWith("y")
                && "aeiou".indexOf(lower.charAt(lower.length() - 2)) < 0) {
            return name.substring(0, name.length() - 1) + "ies";
        }
        // Every other name just gets "s", so the default "Clan" yields "Clans".
        return name + "s";
    }

    /**
     * Command roots to register, in preference order: a valid override alone, otherwise the configured word,
     * then the plural. The first one whose name is not already taken by another command is used.
     */
    public static List<String> commandRootCandidates() {
        // Reads the override through get() directly rather than getOr, so there is no fallback
        // value here; it is stripped and lowercased before being checked.
        String override = COMMAND_ROOT_OVERRIDE.get().strip().toLowerCase(Locale.ROOT);
        // Because lowercasing happens first, an override like "MyClan" becomes "myclan" and
        // passes; a valid override is returned as the only candidate, so the word and plural are
        // never tried.
        if (!override.isEmpty() && isValidCommandName(override)) return List.of(override);
        // Without an override the list is word then plural, both lowercased with the root locale;
        // with the default name this gives ["clan", "clans"], and the caller takes the first one
        // not already registered.
        return List.of(groupName().toLowerCase(Locale.ROOT),
                groupNamePlural().toLowerCase(Locale.ROOT));
    }

    /**
     * Accepts a non-null String of 1 to 32 characters made only of a-z, 0-9 and underscore;
     * uppercase fails, which is why the override is lowercased before this check, and any
     * non-String returns false.
     */
    public static boolean isValidCommandName(Object o) {
        return o instanceof String s && !s.isEmpty() && s.length() <= 32
                && s.chars().allMatch(c -> c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_');
    }
}
