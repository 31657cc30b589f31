/*
 * Holds pending clan invites in memory, keyed by target player and then by clan id, so a player
 * has at most one invite per clan and a newer invite from the same clan replaces the older one.
 * Lookups go through validFor, which drops expired invites and empty per-player maps before
 * returning. get and has build on validFor. The static map is shared across all callers, and the
 * server-stopped handler empties it.
 */
package com.galnetec.nutecclans.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

/** Pending clan invites per target player, one per clan; expired ones are pruned on lookup and all are cleared when the server stops. */
public final class InviteManager {
    public record Invite(UUID clanId, UUID inviter, long expiresAt) {
        public boolean expired(long now) {
            // Expiry is inclusive: with expiresAt 5000, a now of 5000 already counts as expired.
            return now >= expiresAt;
        }
    }

    /**
     * Maps each target player to that player's invites keyed by clan id. LinkedHashMap keeps
     * insertion order, so validFor lists invites oldest first, and re-adding for the same clan
     * keeps that clan's original position.
     */
    private static final Map<UUID, LinkedHashMap<UUID, Invite>> INVITES = new HashMap<>();

    private InviteManager() {
    }

    public static void add(UUID target, Invite invite) {
        INVITES.computeIfAbsent(target, t -> new LinkedHashMap<>()).put(invite.clanId(), invite);
    }

    /** Valid (non-expired) invites for a target; prunes expired ones. */
    public static List<Invite> validFor(UUID target) {
        LinkedHashMap<UUID, Invite> map = INVITES.get(target);
        if (map == null) return List.of();
        long now = System.currentTimeMillis();
        // Pruning changes the stored map, so even a plain read removes stale entries.
        map.values().removeIf(i -> i.expired(now));
        if (map.isEmpty()) {
            // Drops the emptied per-player map so INVITES keeps no keys for players with nothing
            // pending.
            INVITES.remove(target);
            return List.of();
        }
        // Returns a copy, so callers cannot alter the stored invites and later pruning does not
        // change their list.
        return new ArrayList<>(map.values());
    }

    public static Optional<Invite> get(UUID target, UUID clanId) {
        // Goes through validFor, so an expired invite counts as absent and is pruned as a side
        // effect.
        return validFor(target).stream().filter(i -> i.clanId().equals(clanId)).findFirst();
    }

    public static boolean has(UUID target, UUID clanId) {
        return get(target, clanId).isPresent();
    }

    public static void remove(UUID target, UUID clanId) {
        LinkedHashMap<UUID, Invite> map = INVITES.get(target);
        if (map != null) {
            map.remove(clanId);
            if (map.isEmpty()) INVITES.remove(target);
        }
    }

    public static void removeAllFor(UUID target) {
        INVITES.remove(target);
    }

    public static void removeAllFrom(UUID clanId) {
        // Removes this clan's invite from every player's map; the next line then drops any maps
        // left empty.
        INVITES.values().forEach(m -> m.remove(clanId));
        INVITES.values().removeIf(Map::isEmpty);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        INVITES.clear();
    }
}
