package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/**
 * A member's place in one group: which rank they hold, when they joined and when they
 * were last seen. Names are not stored here.
 */
public record ClanMember(UUID player, UUID rankId, long joinedAt, long lastSeen) {
    public static final Codec<ClanMember> CODEC = RecordCodecBuilder.create(in -> in.group(
            UUIDUtil.CODEC.fieldOf("player").forGetter(ClanMember::player),
            UUIDUtil.CODEC.fieldOf("rank").forGetter(ClanMember::rankId),
            Codec.LONG.fieldOf("joined_at").forGetter(ClanMember::joinedAt),
            // 0 = never recorded.
            Codec.LONG.optionalFieldOf("last_seen", 0L).forGetter(ClanMember::lastSeen)
    ).apply(in, ClanMember::new));

    public ClanMember(UUID player, UUID rankId, long joinedAt) {
        // lastSeen starts equal to joinedAt, so a new member counts as seen at joining.
        this(player, rankId, joinedAt, joinedAt);
    }

    /**
     * Records are immutable, so callers must put the returned copy back into the map.
     */
    public ClanMember withRank(UUID newRank) {
        return new ClanMember(player, newRank, joinedAt, lastSeen);
    }

    public ClanMember withLastSeen(long time) {
        return new ClanMember(player, rankId, joinedAt, time);
    }
}
