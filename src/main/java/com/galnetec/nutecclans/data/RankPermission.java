/*
 * Each permission records its category, the lowest built-in rank that gets it by default, and the
 * data version that introduced it. Rank.fromTemplate uses isDefaultFor to seed a new rank.
 * Rank.migrate uses sinceDataVersion, LEGACY_V1 and EXPANDED_V2 to grant permissions that arrived
 * after the rank was saved. Permissions are saved by lowercase id, resolved through a map built
 * once at class load, and packed into a long mask by ordinal.
 */
package com.galnetec.nutecclans.data;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** Per-rank permissions, grouped by {@link PermissionCategory}. Each entry names the lowest
 * default rank that gets it and the data version that introduced it. Bitmasks index by
 * ordinal, so the enum order matters. */
public enum RankPermission {
    /**
     * The third argument is the data version. For example, APPROVE_REQUESTS at 4 is granted on
     * upgrade to an officer-or-higher template rank saved at version 3 or lower. With 43
     * permissions, the mask uses bits 0 to 42, within the 64 that a long holds.
     */
    INVITE(PermissionCategory.MEMBERS, DefaultRank.OFFICER, 1),
    KICK(PermissionCategory.MEMBERS, DefaultRank.OFFICER, 1),
    PROMOTE(PermissionCategory.MEMBERS, DefaultRank.OFFICER, 1),
    DEMOTE(PermissionCategory.MEMBERS, DefaultRank.OFFICER, 1),
    APPROVE_REQUESTS(PermissionCategory.MEMBERS, DefaultRank.OFFICER, 4),
    CHANGE_JOIN_POLICY(PermissionCategory.MEMBERS, DefaultRank.LEADER, 4),
    BLOCK_PLAYERS(PermissionCategory.MEMBERS, DefaultRank.OFFICER, 8),
    MANAGE_RANKS(PermissionCategory.RANKS, DefaultRank.LEADER, 1),
    REORDER_RANKS(PermissionCategory.RANKS, DefaultRank.LEADER, 2),
    EDIT_RANK_PERMISSIONS(PermissionCategory.RANKS, DefaultRank.LEADER, 2),
    EDIT_MOTD(PermissionCategory.GROUP_INFO, DefaultRank.OFFICER, 2),
    EDIT_DESCRIPTION(PermissionCategory.GROUP_INFO, DefaultRank.LEADER, 2),
    EDIT_STATEMENT(PermissionCategory.GROUP_INFO, DefaultRank.LEADER, 3),
    CHANGE_COLOR(PermissionCategory.GROUP_INFO, DefaultRank.LEADER, 2),
    CLAIM(PermissionCategory.CLAIMS, DefaultRank.OFFICER, 1),
    UNCLAIM(PermissionCategory.CLAIMS, DefaultRank.OFFICER, 1),
    MANAGE_LAND(PermissionCategory.CLAIMS, DefaultRank.LEADER, 5),
    BREAK_BLOCKS(PermissionCategory.BUILDING, DefaultRank.MEMBER, 2),
    PLACE_BLOCKS(PermissionCategory.BUILDING, DefaultRank.MEMBER, 2),
    USE_DOORS(PermissionCategory.USING, DefaultRank.RECRUIT, 2),
    USE_REDSTONE(PermissionCategory.USING, DefaultRank.MEMBER, 2),
    USE_WORKSTATIONS(PermissionCategory.USING, DefaultRank.RECRUIT, 2),
    USE_BEDS(PermissionCategory.USING, DefaultRank.RECRUIT, 2),
    INTERACT_ENTITIES(PermissionCategory.USING, DefaultRank.MEMBER, 2),
    HURT_ANIMALS(PermissionCategory.USING, DefaultRank.MEMBER, 2),
    RIDE(PermissionCategory.USING, DefaultRank.RECRUIT, 2),
    PICKUP_ITEMS(PermissionCategory.USING, DefaultRank.RECRUIT, 7),
    OPEN_CONTAINERS(PermissionCategory.CONTAINERS, DefaultRank.MEMBER, 1),
    TAKE_ITEMS(PermissionCategory.CONTAINERS, DefaultRank.MEMBER, 2),
    PUT_ITEMS(PermissionCategory.CONTAINERS, DefaultRank.MEMBER, 2),
    BREAK_CONTAINERS(PermissionCategory.CONTAINERS, DefaultRank.OFFICER, 2),
    MANAGE_CONTAINERS(PermissionCategory.CONTAINERS, DefaultRank.OFFICER, 1),
    USE_HOME(PermissionCategory.HOME, DefaultRank.RECRUIT, 2),
    SET_HOME(PermissionCategory.HOME, DefaultRank.OFFICER, 1),
    GROUP_CHAT(PermissionCategory.CHAT, DefaultRank.RECRUIT, 2),
    ALLY_CHAT(PermissionCategory.CHAT, DefaultRank.MEMBER, 2),
    POST_MESSAGES(PermissionCategory.BOARD, DefaultRank.RECRUIT, 1),
    PIN_MESSAGES(PermissionCategory.BOARD, DefaultRank.OFFICER, 1),
    DELETE_OWN_MESSAGES(PermissionCategory.BOARD, DefaultRank.RECRUIT, 1),
    DELETE_ANY_MESSAGES(PermissionCategory.BOARD, DefaultRank.OFFICER, 1),
    VIEW_CONTAINER_LOGS(PermissionCategory.LOGS, DefaultRank.OFFICER, 2),
    VIEW_AUDIT_LOG(PermissionCategory.LOGS, DefaultRank.OFFICER, 2),
    MANAGE_RELATIONS(PermissionCategory.RELATIONS, DefaultRank.LEADER, 1);

    /** Legacy v1 catch-all permission ids, each mapped to the split permissions that replace it
     * when a rank saved below v2 is upgraded. */
    static final Map<String, List<RankPermission>> LEGACY_V1 = Map.of(
            "build", List.of(BREAK_BLOCKS, PLACE_BLOCKS),
            "interact", List.of(USE_DOORS, USE_REDSTONE, USE_WORKSTATIONS, USE_BEDS,
                    INTERACT_ENTITIES, RIDE),
            "view_logs", List.of(VIEW_CONTAINER_LOGS, VIEW_AUDIT_LOG),
            "manage_settings", List.of(EDIT_MOTD, EDIT_DESCRIPTION, CHANGE_COLOR));

    /** Coarse permissions whose holders also receive the listed finer permissions when a rank
     * saved below v2 is upgraded. */
    static final Map<RankPermission, List<RankPermission>> EXPANDED_V2 = Map.of(
            MANAGE_RANKS, List.of(REORDER_RANKS, EDIT_RANK_PERMISSIONS),
            OPEN_CONTAINERS, List.of(TAKE_ITEMS, PUT_ITEMS),
            MANAGE_CONTAINERS, List.of(BREAK_CONTAINERS),
            SET_HOME, List.of(USE_HOME));

    /**
     * Filled once in the static block below. Enum constants, and with them their id fields, are
     * initialised before that block runs, so id() is ready when it is called.
     */
    private static final Map<String, RankPermission> BY_ID = new HashMap<>();
    static {
        for (RankPermission p : values()) BY_ID.put(p.id(), p);
    }

    /**
     * Derived from the constant name, so renaming a constant changes the saved id. Old saves would
     * then no longer match in byId and would be kept as unknown strings by Rank.fromSave.
     */
    private final String id = name().toLowerCase(Locale.ROOT);
    private final PermissionCategory category;
    private final DefaultRank defaultMinimum;
    private final int sinceDataVersion;

    RankPermission(PermissionCategory category, DefaultRank defaultMinimum, int sinceDataVersion) {
        this.category = category;
        this.defaultMinimum = defaultMinimum;
        this.sinceDataVersion = sinceDataVersion;
    }

    public String id() {
        return id;
    }

    public PermissionCategory category() {
        return category;
    }

    public String translationKey() {
        return "nutecclans.permission." + id;
    }

    public boolean isDefaultFor(DefaultRank template) {
        // Compares levels, so a template gets every permission that any lower-level template gets.
        // For example, a template whose level is at least OFFICER's qualifies for INVITE.
        return template.level() >= defaultMinimum.level();
    }

    /** The data version that first shipped this permission; an upgrade grants it to
     * default-qualifying template ranks saved at an older version. */
    public int sinceDataVersion() {
        return sinceDataVersion;
    }

    public long bit() {
        // Uses a long shift, so ordinals up to 63 fit; an int shift would wrap once ordinals pass
        // 31.
        return 1L << ordinal();
    }

    public static Optional<RankPermission> byId(String id) {
        // Returns empty for unknown ids. Rank.fromSave keeps those strings and writes them back,
        // rather than failing.
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** Ordinal-safe lookup; null when out of range. */
    public static RankPermission byOrdinal(int ordinal) {
        RankPermission[] values = values();
        // Returns null instead of throwing for an index outside 0 to 42.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
