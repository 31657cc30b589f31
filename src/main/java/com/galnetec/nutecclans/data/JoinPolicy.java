/*
 * Enumerates how a clan accepts new members, with a codec that stores the lowercase name and a
 * translation key for each value.
 */
package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;

import java.util.Locale;

/** Clan join policy; unknown ids decode as {@link #REQUESTS}. */
public enum JoinPolicy {
    OPEN,
    REQUESTS,
    CLOSED;

    /**
     * Decoding never fails, because byId maps any unknown string to REQUESTS; for example,
     * "invite" decodes as REQUESTS.
     */
    public static final Codec<JoinPolicy> CODEC = Codec.STRING.xmap(JoinPolicy::byId, JoinPolicy::id);

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "nutecclans.join_policy." + id();
    }

    public static JoinPolicy byId(String id) {
        for (JoinPolicy p : values()) {
            if (p.id().equals(id)) return p;
        }
        return REQUESTS;
    }

    /** Ordinal-safe lookup; null when out of range. */
    public static JoinPolicy byOrdinal(int ordinal) {
        JoinPolicy[] values = values();
        // Returns null rather than throwing for a bad index, for example 3 or -1.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
