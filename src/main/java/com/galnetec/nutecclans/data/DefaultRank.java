/*
 * Names the four ranks a new clan is given and turns each into the lowercase id it is saved under,
 * a translation key and a numeric level. byId maps a saved id back to its constant.
 */
package com.galnetec.nutecclans.data;

import java.util.Locale;
import java.util.Optional;

/** The four template ranks a new clan starts with, highest first. */
public enum DefaultRank {
    LEADER,
    OFFICER,
    MEMBER,
    RECRUIT;

    /** Saved as a rank's template, so it must not change. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * The match is exact and case-sensitive: "leader" finds LEADER, but "Leader" and null both
     * give an empty Optional.
     */
    public static Optional<DefaultRank> byId(String id) {
        for (DefaultRank r : values()) {
            if (r.id().equals(id)) return Optional.of(r);
        }
        return Optional.empty();
    }

    public String translationKey() {
        return "nutecclans.rank." + id();
    }

    /** LEADER is the highest level, RECRUIT the lowest. */
    public int level() {
        // Counts down from the top: with four constants, LEADER (ordinal 0) is level 3 and RECRUIT
        // (ordinal 3) is level 0.
        return values().length - 1 - ordinal();
    }
}
