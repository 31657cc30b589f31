/*
 * Lists the groups that rank permissions are sorted into, each with a translation key built from
 * its lowercase name; for example, GROUP_INFO gives nutecclans.permission.category.group_info.
 */
package com.galnetec.nutecclans.data;

import java.util.Locale;

/** Grouping of rank permissions. */
public enum PermissionCategory {
    MEMBERS,
    RANKS,
    GROUP_INFO,
    CLAIMS,
    BUILDING,
    USING,
    CONTAINERS,
    HOME,
    CHAT,
    BOARD,
    LOGS,
    RELATIONS;

    public String translationKey() {
        return "nutecclans.permission.category." + name().toLowerCase(Locale.ROOT);
    }
}
