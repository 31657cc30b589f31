/*
 * Reads the configured group name and its plural from ClanConfig on each call and returns it
 * lowercased or with a capital first letter. Nothing is cached, so a config change shows on the
 * next call.
 */
package com.galnetec.nutecclans.term;

import com.galnetec.nutecclans.config.ClanConfig;

import java.util.Locale;

/** The configured group word, for use as a translation argument. */
public final class Terms {
    private Terms() {}

    public static String singular() {
        return ClanConfig.groupName().toLowerCase(Locale.ROOT);
    }

    public static String singularCap() {
        // Only the first letter is changed, so a configured "cLAN" comes back as "CLAN".
        return capitalize(ClanConfig.groupName());
    }

    public static String plural() {
        return ClanConfig.groupNamePlural().toLowerCase(Locale.ROOT);
    }

    public static String pluralCap() {
        return capitalize(ClanConfig.groupNamePlural());
    }

    private static String capitalize(String word) {
        // The word needs at least one character, because substring(0, 1) throws on an empty
        // string.
        return word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
    }
}
