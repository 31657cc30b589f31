/*
 * Carries one server-to-client snapshot of the claim map around a center chunk, plus the viewer
 * clan's claim counts, permissions, home, grace time and spawn zone. The instance method write and
 * the static read handle the fields in exactly the same order, and STREAM_CODEC ties the two
 * together. Owners are sent once, and each cell refers to its owner by position in the owners
 * list. When decoding, read bounds both list lengths and drops any cell whose owner index does not
 * point into the decoded owners.
 */
package com.galnetec.nutecclans.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * S→C: the claim-map window. {@code owners}
 * maps a small index to a claimer (a clan or the server); {@code cells} assigns
 * each chunk an index — {@code flags} is -1 unless the claimer is the viewer's
 * own clan (other claimers' per-chunk flags aren't exposed). Optional home + a
 * matching SetHome button.
 */
public record ClaimMapData(String dimension, int centerX, int centerZ, int radius,
        boolean dimensionAllowed, int count, int limit, boolean canClaim, boolean canUnclaim,
        List<Owner> owners, List<Cell> cells, String homeDimension, long home, boolean canSetHome,
        long graceTicks, boolean member, SpawnZone spawnZone) implements CustomPacketPayload {

    public static final Type<ClaimMapData> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("nutecclans", "claim_map"));

    /** A claimer: a clan or the server. {@code relation}: the viewer clan's relation ordinal, 0 without a clan. */
    public record Owner(UUID id, String name, int color, int relation, boolean own) {}
    /** One claimed chunk + its owner index. {@code flags} -1 unless {@code own}. */
    public record Cell(long pos, int owner, int flags) {}

    /**
     * ofMember pairs the instance write with the static read, so any field added to one must be
     * added at the same place in the other or every later field is misread.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ClaimMapData> STREAM_CODEC =
            StreamCodec.ofMember(ClaimMapData::write, ClaimMapData::read);

    /**
     * Upper bound on the owner and cell counts accepted while decoding; a window of radius 32
     * holds at most 65 × 65 = 4225 cells, which is under the cap.
     */
    private static final int MAX_LIST = 5000;

    private void write(RegistryFriendlyByteBuf buf) {
        ByteBufCodecs.STRING_UTF8.encode(buf, dimension);
        buf.writeInt(centerX);
        buf.writeInt(centerZ);
        buf.writeVarInt(radius);
        buf.writeBoolean(dimensionAllowed);
        buf.writeVarInt(count);
        buf.writeVarInt(limit);
        buf.writeBoolean(canClaim);
        buf.writeBoolean(canUnclaim);
        buf.writeVarInt(owners.size());
        for (Owner o : owners) {
            UUIDUtil.STREAM_CODEC.encode(buf, o.id());
            ByteBufCodecs.STRING_UTF8.encode(buf, o.name());
            buf.writeInt(o.color());
            buf.writeVarInt(o.relation());
            buf.writeBoolean(o.own());
        }
        // Cells are written after owners so that read already knows owners.size() when it checks
        // each cell's owner index.
        buf.writeVarInt(cells.size());
        for (Cell c : cells) {
            buf.writeLong(c.pos());
            buf.writeVarInt(c.owner());
            buf.writeInt(c.flags());
        }
        ByteBufCodecs.STRING_UTF8.encode(buf, homeDimension);
        buf.writeLong(home);
        buf.writeBoolean(canSetHome);
        buf.writeLong(graceTicks);
        buf.writeBoolean(member);
        // The spawn zone comes last, and its own write must stay in step with SpawnZone.read at
        // the end of read.
        spawnZone.write(buf);
    }

    /** Whether a home exists (the dimension id is empty until it's set). */
    public boolean hasHome() { return !homeDimension.isEmpty(); }

    private static ClaimMapData read(RegistryFriendlyByteBuf buf) {
        String dimension = ByteBufCodecs.STRING_UTF8.decode(buf);
        int cx = buf.readInt(), cz = buf.readInt();
        int radius = buf.readVarInt();
        boolean allowed = buf.readBoolean();
        int count = buf.readVarInt(), limit = buf.readVarInt();
        boolean canClaim = buf.readBoolean(), canUnclaim = buf.readBoolean();

        // The count is checked before it is used as the ArrayList capacity, so a negative or huge
        // length fails fast instead of allocating.
        int no = checkSize(buf.readVarInt());
        List<Owner> owners = new ArrayList<>(no);
        for (int i = 0; i < no; i++) {
            // Java evaluates constructor arguments left to right, so these reads happen in the
            // same order write emitted id, name, color, relation and own.
            owners.add(new Owner(UUIDUtil.STREAM_CODEC.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    buf.readInt(), buf.readVarInt(), buf.readBoolean()));
        }
        int nc = checkSize(buf.readVarInt());
        List<Cell> cells = new ArrayList<>(nc);
        for (int i = 0; i < nc; i++) {
            // All three fields are read even when the cell is then dropped, which keeps the buffer
            // aligned for the next cell.
            long pos = buf.readLong();  int owner = buf.readVarInt();  int flags = buf.readInt();
            // A cell whose owner index is outside the owners list is discarded; for example, with
            // 2 owners a cell naming owner 2 or -1 is skipped.
            if (owner >= 0 && owner < owners.size()) cells.add(new Cell(pos, owner, flags));
        }
        String homeDim = ByteBufCodecs.STRING_UTF8.decode(buf);
        long home = buf.readLong();
        boolean canSetHome = buf.readBoolean();
        long graceTicks = buf.readLong();
        boolean member = buf.readBoolean();
        SpawnZone zone = SpawnZone.read(buf);
        return new ClaimMapData(dimension, cx, cz, radius, allowed, count, limit, canClaim, canUnclaim,
                owners, cells, homeDim, home, canSetHome, graceTicks, member, zone);
    }

    /**
     * An out-of-range count throws, which aborts decoding of the whole packet rather than
     * returning partial data.
     */
    private static int checkSize(int n) {
        if (n < 0 || n > MAX_LIST) {
            throw new IllegalArgumentException("List too large: " + n);
        }
        return n;
    }

    @Override
    public Type<ClaimMapData> type() { return TYPE; }
}
