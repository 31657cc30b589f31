package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galnetec.nutecclans.NuTecClans;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * All group state for a world, stored as one vanilla {@link SavedData} blob.
 *
 * <p>The single {@link Codec} serializes the clan list; the name/player indices are derived state,
 * rebuilt on load and kept in sync by the mutation methods. Every mutation marks the data dirty.
 */
public final class ClanSavedData extends SavedData {
    /** Current data version. */
    public static final int DATA_VERSION = 8;

    private static final Codec<ClanSavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("data_version", 1).forGetter(d -> DATA_VERSION),
            Clan.CODEC.listOf().fieldOf("clans").forGetter(d -> List.copyOf(d.clans.values())))
            .apply(i, ClanSavedData::fromSave));

    private static final String FILE = "nutecclans_clans";

    public static final SavedData.Factory<ClanSavedData> TYPE =
            SavedDataSupport.factory(ClanSavedData::new, CODEC, FILE);

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        return SavedDataSupport.save(CODEC, this, tag, lookup, FILE);
    }

    private final Map<UUID, Clan> clans = new LinkedHashMap<>();
    private final Map<String, UUID> byName = new HashMap<>();
    private final Map<UUID, Set<UUID>> byMember = new HashMap<>();

    /**
     * Rebuild from loaded state: duplicate ids are skipped, the name and member indices are derived,
     * relations are repaired and older data is migrated.
     */
    private static ClanSavedData fromSave(int dataVersion, List<Clan> clans) {
        ClanSavedData data = new ClanSavedData();
        if (dataVersion > DATA_VERSION) {
            NuTecClans.LOGGER.warn("Group data was saved by a newer version (data version {} > {}). "
                    + "Unknown fields may be lost on save.", dataVersion, DATA_VERSION);
        }
        for (Clan c : clans) {
            // On duplicate ids the first entry wins, and only that one is indexed.
            if (data.clans.containsKey(c.id())) {
                NuTecClans.LOGGER.error("Duplicate group id {} in save; keeping the first one", c.id());
                continue;
            }
            data.clans.put(c.id(), c);
            data.index(c);
        }
        // Repair runs on the data as loaded, before migration touches any clan.
        data.repairRelations();
        if (dataVersion < DATA_VERSION) {
            data.migrate(dataVersion);
            // Migrated data is marked dirty so the upgraded form gets written even if nothing else
            // changes.
            data.setDirty();
        }
        return data;
    }

    /** Migrate every clan from {@code fromVersion} up to {@link #DATA_VERSION}. */
    private void migrate(int fromVersion) {
        NuTecClans.LOGGER.info("Migrating group data from version {} to {}", fromVersion, DATA_VERSION);
        for (Clan c : clans.values()) {
            c.migrate(fromVersion);
        }
    }

    public static ClanSavedData get(MinecraftServer server) {
        return SavedDataSupport.get(server, TYPE, FILE);
    }

    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    private void index(Clan c) {
        // Names are indexed case-insensitively with Locale.ROOT so lowercasing doesn't vary with
        // the server locale. On a clash the first clan keeps the entry, and the later one can't be
        // found by byName.
        UUID prev = byName.putIfAbsent(key(c.name()), c.id());
        if (prev != null && !prev.equals(c.id())) {
            NuTecClans.LOGGER.warn("Two groups share the name '{}' ({} and {})", c.name(), prev, c.id());
        }
        for (UUID player : c.members().keySet()) {
            byMember.computeIfAbsent(player, p -> new LinkedHashSet<>()).add(c.id());
        }
    }

    private void unindex(Clan c) {
        // The two-argument remove drops the name entry only if it points at this clan. That way a
        // clan that lost a name clash can't erase the other clan's entry.
        byName.remove(key(c.name()), c.id());
        for (UUID player : c.members().keySet()) {
            Set<UUID> set = byMember.get(player);
            if (set != null) {
                set.remove(c.id());
                // Empty sets are removed so that clansOf() returns Set.of() and primaryClanOf()
                // returns empty for players in no clan.
                if (set.isEmpty()) {
                    byMember.remove(player);
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Read access (return the live objects — callers must not mutate them)
    // ---------------------------------------------------------------------

    public Collection<Clan> all() {
        return Collections.unmodifiableCollection(clans.values());
    }

    public Optional<Clan> byId(UUID id) {
        return Optional.ofNullable(clans.get(id));
    }

    public Optional<Clan> byName(String name) {
        return Optional.ofNullable(byName.get(key(name))).map(clans::get);
    }

    public Set<UUID> clansOf(UUID player) {
        Set<UUID> s = byMember.get(player);
        return s == null ? Set.of() : Collections.unmodifiableSet(s);
    }

    /**
     * The player's primary group: the first id in their membership set, which is a
     * {@link LinkedHashSet} and so keeps insertion order.
     */
    public Optional<Clan> primaryClanOf(UUID player) {
        Set<UUID> s = byMember.get(player);
        // Primary is the earliest-added id still in the set. After a reload the sets are rebuilt
        // by index() in saved clan order, so this follows clan creation order rather than join
        // order.
        return s == null || s.isEmpty() ? Optional.empty() : byId(s.iterator().next());
    }

    public boolean isNameTaken(String name) {
        return byName.containsKey(key(name));
    }

    // ---------------------------------------------------------------------
    // Mutations
    // ---------------------------------------------------------------------

    public Clan create(String name, UUID owner) {
        Clan c = Clan.create(name, owner, System.currentTimeMillis());
        clans.put(c.id(), c);
        index(c);
        setDirty();
        return c;
    }

    /** Record that a player was seen and, if any clan was actually updated, persist. */
    public void markSeen(UUID player, long now) {
        boolean changed = false;
        // markSeen doesn't change byMember, so iterating the live view is fine.
        for (UUID id : clansOf(player)) {
            Clan c = clans.get(id);
            if (c != null && c.markSeen(player, now)) {
                changed = true;
            }
        }
        if (changed) {
            setDirty();
        }
    }

    public void addMember(Clan clan, UUID player, UUID rankId) {
        clan.addMember(player, rankId, System.currentTimeMillis());
        byMember.computeIfAbsent(player, p -> new LinkedHashSet<>()).add(clan.id());
        setDirty();
    }

    public void removeMember(Clan clan, UUID player) {
        // Throws before anything is changed, so the owner always stays a member.
        if (player.equals(clan.owner())) {
            throw new IllegalStateException("Cannot remove the owner of " + clan.id());
        }
        clan.removeMember(player);
        Set<UUID> set = byMember.get(player);
        if (set != null) {
            set.remove(clan.id());
            if (set.isEmpty()) {
                byMember.remove(player);
            }
        }
        setDirty();
    }

    public void setRank(Clan clan, UUID player, UUID rankId) {
        clan.setMemberRank(player, rankId);
        setDirty();
    }

    /**
     * Hand ownership to another member. The new owner takes the first rank and, if there is more
     * than one rank, the old owner moves to the second.
     */
    public void transferOwnership(Clan clan, UUID newOwner) {
        UUID oldOwner = clan.owner();
        List<Rank> ranks = clan.ranks();
        clan.setOwner(newOwner);
        // This needs at least one rank, otherwise get(0) throws. The old owner stays a member.
        clan.setMemberRank(newOwner, ranks.get(0).id());
        if (ranks.size() > 1) {
            clan.setMemberRank(oldOwner, ranks.get(1).id());
        }
        setDirty();
    }

    public void setMotd(Clan clan, String motd) {
        clan.setMotd(motd);
        setDirty();
    }

    public void setDescription(Clan clan, String description) {
        clan.setDescription(description);
        setDirty();
    }

    public void setStatement(Clan clan, String statement) {
        clan.setStatement(statement);
        setDirty();
    }

    public void setJoinPolicy(Clan clan, JoinPolicy policy) {
        clan.setJoinPolicy(policy);
        setDirty();
    }

    public void putJoinRequest(Clan clan, JoinRequest request) {
        clan.putJoinRequest(request);
        setDirty();
    }

    public void removeJoinRequest(Clan clan, UUID player) {
        // The data is marked dirty only if a request was actually removed.
        if (clan.removeJoinRequest(player)) {
            setDirty();
        }
    }

    /** Withdraw a player's pending request from every group. */
    public void removeJoinRequestsBy(UUID player) {
        for (Clan c : clans.values()) {
            removeJoinRequest(c, player);
        }
    }

    /** The clans a player currently has a pending request to join. */
    public List<Clan> requestedBy(UUID player) {
        return clans.values().stream()
                .filter(c -> c.joinRequests().containsKey(player))
                .toList();
    }

    /** Drop requests older than {@code days} from every group, marking the data dirty if any went. */
    public void pruneJoinRequests(int days) {
        // The L suffix keeps the product in long. For example, 30 days is 2_592_000_000 ms, which
        // exceeds Integer.MAX_VALUE (2_147_483_647) and would wrap if multiplied as int.
        long cutoff = System.currentTimeMillis() - days * 86_400_000L;
        for (Clan c : clans.values()) {
            if (c.pruneJoinRequests(cutoff)) {
                setDirty();
            }
        }
    }

    public void setBackground(Clan clan, int rgb, int alpha) {
        clan.setBackground(rgb, alpha);
        setDirty();
    }

    /** Set the clan color. Only the RGB bits are kept; the alpha byte is masked off. */
    public void setColor(Clan clan, int rgb) {
        // Example: 0x80FF0000 becomes 0xFF0000.
        clan.setColor(rgb & 0xFFFFFF);
        setDirty();
    }

    /**
     * Establish a mutual {@link Relation} between two clans — both halves get the record and any
     * standing proposal between them is cleared. {@code aPropose} says which side initiated it.
     */
    public void setRelation(Clan a, Clan b, RelationType type, boolean aPropose) {
        long now = System.currentTimeMillis();
        a.putRelation(new Relation(b.id(), type, aPropose, now));
        // The initiator flag is inverted on b's copy, so exactly one side is marked as the
        // proposer.
        b.putRelation(new Relation(a.id(), type, !aPropose, now));
        a.removeProposal(b.id());
        b.removeProposal(a.id());
        setDirty();
    }

    /** Record a pending proposal from {@code from} to {@code to}. */
    public void addProposal(Clan from, Clan to, Relation.Kind kind) {
        // The proposal is stored on the receiving clan, keyed by the sender's id. That is where
        // repairRelations and disband look for it.
        to.putProposal(new Relation.Proposal(
                from.id(), kind, System.currentTimeMillis()));
        setDirty();
    }

    /** Withdraw {@code from}'s proposal into {@code to}, whether it is declined or cancelled. */
    public void removeProposal(Clan from, Clan to) {
        to.removeProposal(from.id());
        setDirty();
    }

    /**
     * Drop neutral relation records, relations the other side does not mirror with the same type
     * (on both sides), and proposals from unknown clans or without a kind.
     */
    private void repairRelations() {
        for (Clan c : clans.values()) {
            // This iterates over a copy because the loop removes from the same relation map.
            for (Relation r : List.copyOf(c.relations().values())) {
                if (r.type() == RelationType.NEUTRAL) {
                    // Neutral is the absence of a record.
                    c.removeRelation(r.other());
                    continue;
                }
                Clan other = clans.get(r.other());
                // Both halves of a mismatched pair are dropped. When the other clan is visited
                // later, its record toward c is already gone.
                if (other == null || other.relationWith(c.id()) != r.type()) {
                    NuTecClans.LOGGER.warn("Dropping inconsistent relation {} -> {} ({})",
                            c.id(), r.other(), r.type());
                    c.removeRelation(r.other());
                    if (other != null) {
                        other.removeRelation(c.id());
                    }
                }
            }
            for (UUID from : List.copyOf(c.proposals().keySet())) {
                if (!clans.containsKey(from)
                        || c.proposals().get(from).kind() == null) {
                    c.removeProposal(from);
                }
            }
        }
    }

    public void insertRank(Clan clan, int index, Rank rank) {
        clan.insertRank(index, rank);
        setDirty();
    }

    /** Delete a rank, reassigning its holders to {@code fallback} first. */
    public void deleteRank(Clan clan, Rank rank, Rank fallback) {
        // The copy guards against setMemberRank changing the member map mid-loop. The fallback
        // must be a different rank that remains in the clan.
        for (ClanMember m : List.copyOf(clan.members().values())) {
            if (m.rankId().equals(rank.id())) {
                clan.setMemberRank(m.player(), fallback.id());
            }
        }
        clan.removeRank(rank);
        setDirty();
    }

    public void moveRank(Clan clan, int from, int to) {
        clan.moveRank(from, to);
        setDirty();
    }

    public void renameRank(Rank rank, String name) {
        rank.rename(name);
        setDirty();
    }

    public void setRankPermission(Rank rank, RankPermission permission, boolean allowed) {
        rank.set(permission, allowed);
        setDirty();
    }

    public void disband(Clan clan) {
        // If the clan is already gone, nothing changes and the data isn't marked dirty.
        if (clans.remove(clan.id()) != null) {
            unindex(clan);
            // Drop every relation and proposal the remaining clans hold toward the disbanded one.
            for (Clan other : clans.values()) {
                other.removeRelation(clan.id());
                // Proposals live on the receiving clan keyed by sender id, so this also drops any
                // the disbanded clan had sent.
                other.removeProposal(clan.id());
            }
            setDirty();
        }
    }
}
