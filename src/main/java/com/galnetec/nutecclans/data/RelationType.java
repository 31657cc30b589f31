/*
 * Lists the relation types between clans, stored by lowercase name. Decoding never fails, because
 * byId turns any unknown string into NEUTRAL.
 */
package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;

import java.util.Locale;

public enum RelationType {
    NEUTRAL,
    ALLY;

    public static final Codec<RelationType> CODEC = Codec.STRING.xmap(RelationType::byId, RelationType::id);

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "nutecclans.relation." + id();
    }

    public static RelationType byId(String id) {
        for (RelationType t : values()) if (t.id().equals(id)) return t;
        // Falls back to NEUTRAL, so a stored string such as "enemy" loads as no relation.
        return NEUTRAL;
    }
}
