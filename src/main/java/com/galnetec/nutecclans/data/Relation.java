/*
 * Stores one clan's side of a relation with another clan: the other clan's id, the relation type,
 * an initiated flag and a start time. A nested proposal record and the kinds that can be proposed
 * are defined alongside it. Missing initiated and since fields decode as false and 0.
 */
package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** A clan-to-clan relation edge. */
public record Relation(UUID other, RelationType type, boolean initiated, long since) {
    public static final Codec<Relation> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("other").forGetter(Relation::other),
            RelationType.CODEC.fieldOf("type").forGetter(Relation::type),
            Codec.BOOL.optionalFieldOf("initiated", false).forGetter(Relation::initiated),
            Codec.LONG.optionalFieldOf("since", 0L).forGetter(Relation::since)
    ).apply(i, Relation::new));

    /** Kinds of relation a clan can propose to another. */
    public enum Kind {
        /**
         * The only kind that can be proposed; result() maps it to the ALLY relation type.
         */
        ALLY;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public RelationType result() {
            return RelationType.ALLY;
        }

        public static Kind byId(String id) {
            for (Kind k : values()) if (k.id().equals(id)) return k;
            // Unknown ids give null here, unlike RelationType.byId, which falls back to NEUTRAL.
            return null;
        }
    }

    /** A pending relation proposal from another clan. */
    public record Proposal(UUID from, Kind kind, long at) {
        /**
         * Only from and kind are required; a missing at decodes as 0.
         */
        public static final Codec<Proposal> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("from").forGetter(Proposal::from),
                Codec.STRING.xmap(Kind::byId, Kind::id).fieldOf("kind").forGetter(Proposal::kind),
                Codec.LONG.optionalFieldOf("at", 0L).forGetter(Proposal::at)
        ).apply(i, Proposal::new));
    }
}
