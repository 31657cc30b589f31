package com.galnetec.nutecclans.client;

import com.galnetec.nutecclans.client.gui.ClanScreen;
import com.galnetec.nutecclans.network.ClaimMapData;
import com.galnetec.nutecclans.network.MapPlayersData;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side copy of the claim map last sent by the server, plus the players shown on the map.
 */
public final class ClientClaimMap {

    private ClientClaimMap() {
    }

    private static ClaimMapData data;
    public static ClaimMapData data() {
        return data;
    }
    /** chunk long -> flags; chunks whose flags are -1 are not stored */
    private static final Long2IntOpenHashMap FLAGS = new Long2IntOpenHashMap();
    /**
     * Chunk long -> index into data.owners(); -1 when the chunk is not listed.
     */
    private static final Long2IntOpenHashMap CELLS = new Long2IntOpenHashMap();

    static {
        CELLS.defaultReturnValue(-1);
    }

    private static int version;
    private static long receivedAt;
    public static long receivedAt() {
        return receivedAt;
    }

    /**
     * Both maps are rebuilt from scratch, so chunks missing from the new map are dropped.
     */
    public static void handle(ClaimMapData map, IPayloadContext context) {
        ClaimMapData old = data;
        data = map;
        receivedAt = System.currentTimeMillis();
        CELLS.clear();
        FLAGS.clear();
        for (ClaimMapData.Cell c : map.cells()) {
            CELLS.put(c.pos(), c.owner());
            if (c.flags() != -1) FLAGS.put(c.pos(), c.flags());
        }
        version++;
        // update the open screen in place when something the GUI shows may have changed
        if ((old == null || old.canClaim() != map.canClaim() || old.canUnclaim() != map.canUnclaim()
                || old.canSetHome() != map.canSetHome() || old.home() != map.home()
                || !old.homeDimension().equals(map.homeDimension()))
                && Minecraft.getInstance().screen instanceof ClanScreen screen) {
            // A change only in the cells does not refresh the screen; version() still reflects it.
            screen.refresh();
        }
    }

    private static List<MapPlayersData.Entry> players = List.of();
    public static List<MapPlayersData.Entry> players() {
        return players;
    }
    public static void handlePlayers(MapPlayersData data, IPayloadContext context) {
        players = data.players();
    }

    /** flags of a chunk, or -1 when none are stored */
    public static int flags(long chunk) {
        return FLAGS.getOrDefault(chunk, -1);
    }

    /** the owner of a chunk, or null when unclaimed or no map loaded */
    public static ClaimMapData.Owner owner(long chunk) {
        int i = CELLS.get(chunk);
        return data != null && i >= 0 ? data.owners().get(i) : null;
    }

    /** bumped on every map update */
    public static int version() {
        return version;
    }

    /**
     * Afterwards owner() returns null for every chunk until the next map arrives.
     */
    public static void clear() {
        data = null;
        CELLS.clear();
    }
}
