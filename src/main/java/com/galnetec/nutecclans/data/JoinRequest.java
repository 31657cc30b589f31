/*
 * Describes a player's request to join a clan, with a codec in which only the player id is
 * required. Name and message default to empty strings, and the time defaults to 0.
 */
package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** A player's request to join a clan. */
public record JoinRequest(UUID player, String name, String message, long at) {
    /**
     * Upper bound for the message length; the codec itself does not check it.
     */
    public static final int MAX_MESSAGE = 100;

    public static final Codec<JoinRequest> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("player").forGetter(JoinRequest::player),
            Codec.STRING.optionalFieldOf("name", "").forGetter(JoinRequest::name),
            Codec.STRING.optionalFieldOf("message", "").forGetter(JoinRequest::message),
            Codec.LONG.optionalFieldOf("at", 0L).forGetter(JoinRequest::at)
    ).apply(i, JoinRequest::new));
}
