/*
 * Holds one group's state in memory and converts it to and from saved data through CODEC. Loading
 * runs CODEC into fromSave, which fills the maps, clamps the background values, drops neutral and
 * self-directed relations and self proposals, then calls repair. repair makes sure ranks is
 * non-empty, every member points at an existing rank, and the owner is a member at the first rank.
 * New groups come from create, with four template ranks and the owner as the only member.
 * Package-private mutators change state, while public queries return unmodifiable views; rank list
 * order is the hierarchy, with index 0 highest and the last entry lowest.
 */
package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.galnetec.nutecclans.NuTecClans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

/** A group: members, ranks, description/MOTD and relations with other groups. Mutable; owned by {@link ClanSavedData}, which marks the data dirty after every change. */
public final class Clan {
    /**
     * Text colour used for new groups and for saves that lack a "color" field.
     */
    public static final int DEFAULT_COLOR = 0xFFFFFF;
    /** Default group-background colour for groups that never customised it. */
    public static final int DEFAULT_BACKGROUND = 0x171A20;
    /** Default group-background opacity — 242/255 ≈ 95%. */
    public static final int DEFAULT_BACKGROUND_ALPHA = 242;
    /** Floor on the background opacity (~40%). */
    public static final int MIN_BACKGROUND_ALPHA = 102;

    /**
     * Each map is written as a list of its values in insertion order. Optional fields fall back to
     * the defaults, so saves written before those fields existed still decode. Decoding passes all
     * sixteen fields to fromSave in this exact order; sixteen is the most RecordCodecBuilder.group
     * accepts, so any further field needs a nested codec.
     */
    public static final Codec<Clan> CODEC = RecordCodecBuilder.create(in -> in.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(c -> c.id),
            Codec.STRING.fieldOf("name").forGetter(c -> c.name),
            Codec.INT.optionalFieldOf("color", DEFAULT_COLOR).forGetter(c -> c.color),
            UUIDUtil.CODEC.fieldOf("owner").forGetter(c -> c.owner),
            Rank.CODEC.listOf().fieldOf("ranks").forGetter(c -> c.ranks),
            ClanMember.CODEC.listOf().fieldOf("members").forGetter(c -> List.copyOf(c.members.values())),
            Codec.STRING.optionalFieldOf("description", "").forGetter(c -> c.description),
            Codec.STRING.optionalFieldOf("motd", "").forGetter(c -> c.motd),
            Codec.LONG.optionalFieldOf("created_at", 0L).forGetter(c -> c.createdAt),
            Codec.STRING.optionalFieldOf("statement", "").forGetter(c -> c.statement),
            Relation.CODEC.listOf().optionalFieldOf("relations", List.of())
                    .forGetter(c -> List.copyOf(c.relations.values())),
            Relation.Proposal.CODEC.listOf().optionalFieldOf("proposals", List.of())
                    .forGetter(c -> List.copyOf(c.proposals.values())),
            Codec.INT.optionalFieldOf("background", DEFAULT_BACKGROUND).forGetter(c -> c.background),
            Codec.INT.optionalFieldOf("background_alpha", DEFAULT_BACKGROUND_ALPHA).forGetter(c -> c.backgroundAlpha),
            JoinPolicy.CODEC.optionalFieldOf("join_policy", JoinPolicy.REQUESTS).forGetter(c -> c.joinPolicy),
            JoinRequest.CODEC.listOf().optionalFieldOf("join_requests", List.of())
                    .forGetter(c -> List.copyOf(c.joinRequests.values()))
    ).apply(in, Clan::fromSave));

    /**
     * Fixed for the group's life; fromSave also uses it to drop relations and proposals that point
     * at the group itself.
     */
    private final UUID id;
    private String name;
    private int color;
    private UUID owner;
    /**
     * Mutable copy whose order is the hierarchy; repair, rankIndexOf and moveRank all depend on
     * the positions.
     */
    private final List<Rank> ranks;
    /**
     * Keyed by player and kept in insertion order. ClanMember is immutable, so every change
     * replaces the entry with put; replacing an existing key keeps its position.
     */
    private final Map<UUID, ClanMember> members = new LinkedHashMap<>();
    private String description;
    private String motd;
    /**
     * Also serves as the join time when repair has to re-add a missing owner.
     */
    private final long createdAt;
    /** Free-text statement of the group. Empty until written. */
    private String statement = "";
    /** Group-background colour and opacity; see {@link #background()} / {@link #backgroundAlpha()}. */
    private int background = DEFAULT_BACKGROUND;
    /**
     * Kept within MIN_BACKGROUND_ALPHA..255 by both fromSave and setBackground.
     */
    private int backgroundAlpha = DEFAULT_BACKGROUND_ALPHA;
    /** Who may join ({@link JoinPolicy}) and the pending asks ({@link #joinRequests}). */
    private JoinPolicy joinPolicy = JoinPolicy.REQUESTS;
    /**
     * One pending request per applicant; putting another for the same player replaces the older
     * one.
     */
    private final Map<UUID, JoinRequest> joinRequests = new LinkedHashMap<>();
    /** Active (non-neutral) relations keyed by the other group. */
    private final Map<UUID, Relation> relations = new LinkedHashMap<>();
    /** Incoming proposals keyed by the proposing group. */
    private final Map<UUID, Relation.Proposal> proposals = new LinkedHashMap<>();

    /**
     * Copies ranks into an ArrayList so the fixed List.of from create, or a decoded list, can
     * later be changed by insertRank, removeRank and moveRank.
     */
    private Clan(UUID id, String name, int color, UUID owner,
                      List<Rank> ranks, String description, String motd, long createdAt) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.owner = owner;
        this.ranks = new ArrayList<>(ranks);
        this.description = description;
        this.motd = motd;
        this.createdAt = createdAt;
    }

    /**
     * Builds a group with a random id, the default colour, and empty description and MOTD. The
     * ranks run leader, officer, member, recruit, from highest to lowest.
     */
    static Clan create(String name, UUID owner, long now) {
        List<Rank> ranks = List.of(
                Rank.fromTemplate(DefaultRank.LEADER),
                Rank.fromTemplate(DefaultRank.OFFICER),
                Rank.fromTemplate(DefaultRank.MEMBER),
                Rank.fromTemplate(DefaultRank.RECRUIT)
        );
        Clan clan = new Clan(UUID.randomUUID(), name, DEFAULT_COLOR, owner, ranks, "", "", now);
        // The owner takes the first (leader) rank; the three-argument constructor sets both
        // joinedAt and lastSeen to now.
        clan.members.put(owner, new ClanMember(owner, ranks.getFirst().id(), now));
        return clan;
    }

    private static Clan fromSave(UUID id, String name, int color, UUID owner, List<Rank> ranks,
                                      List<ClanMember> members, String description, String motd, long createdAt,
                                      String statement, List<Relation> relations, List<Relation.Proposal> proposals,
                                      int background, int backgroundAlpha, JoinPolicy joinPolicy,
                                      List<JoinRequest> joinRequests) {
        Clan clan = new Clan(id, name, color, owner, ranks, description, motd, createdAt);
        clan.joinPolicy = joinPolicy;
        // If the save holds duplicate requests for one player, the later one wins.
        for (JoinRequest request : joinRequests) {
            clan.joinRequests.put(request.player(), request);
        }
        clan.statement = statement;
        // The mask keeps only the RGB bits, e.g. 0xFF171A20 becomes 0x171A20.
        clan.background = background & 0xFFFFFF;
        // Clamps the value into range, e.g. 300 becomes 255 and 50 becomes 102.
        clan.backgroundAlpha = Math.max(MIN_BACKGROUND_ALPHA, Math.min(255, backgroundAlpha));
        for (ClanMember member : members) {
            clan.members.put(member.player(), member);
        }
        for (Relation relation : relations) {
            // Neutral entries are not stored, because a missing entry already reads as NEUTRAL in
            // relationWith.
            if (relation.type() != RelationType.NEUTRAL && !relation.other().equals(id)) {
                clan.relations.put(relation.other(), relation);
            }
        }
        for (Relation.Proposal proposal : proposals) {
            if (!proposal.from().equals(id)) {
                clan.proposals.put(proposal.from(), proposal);
            }
        }
        // Must run after members and ranks are filled, because it checks each member against the
        // rank list.
        clan.repair();
        return clan;
    }

    // --- save-consistency repair ---

    private void repair() {
        // Without at least one rank, the getLast and getFirst calls below would throw
        // NoSuchElementException.
        if (ranks.isEmpty()) {
            NuTecClans.LOGGER.warn("Group {} ({}) had no ranks; restoring defaults", name, id);
            ranks.add(Rank.fromTemplate(DefaultRank.LEADER));
            ranks.add(Rank.fromTemplate(DefaultRank.OFFICER));
            ranks.add(Rank.fromTemplate(DefaultRank.MEMBER));
            ranks.add(Rank.fromTemplate(DefaultRank.RECRUIT));
        }
        // Members whose rank id is unknown fall back to the last rank, which is the lowest.
        UUID lowest = ranks.getLast().id();
        // Walks a snapshot so entries can be replaced during the loop.
        for (ClanMember member : List.copyOf(members.values())) {
            if (rank(member.rankId()).isEmpty()) {
                NuTecClans.LOGGER.warn("Member {} of group {} had unknown rank {}; moved to lowest rank",
                        member.player(), name, member.rankId());
                members.put(member.player(), member.withRank(lowest));
            }
        }
        // A missing owner is re-added at the top rank with createdAt as join time. An owner
        // present at a lower rank is promoted without a log line.
        ClanMember ownerEntry = members.get(owner);
        UUID top = ranks.getFirst().id();
        if (ownerEntry == null) {
            NuTecClans.LOGGER.warn("Owner {} of group {} was not a member; re-added at top rank", owner, name);
            members.put(owner, new ClanMember(owner, top, createdAt));
        } else if (!ownerEntry.rankId().equals(top)) {
            members.put(owner, ownerEntry.withRank(top));
        }
    }

    /** Applies per-version upgrades to nested records whose codecs predate the data version. */
    void migrate(int loadedVersion) {
        // Each rank upgrades itself from the loaded data version; members and relations are left
        // unchanged.
        for (Rank rank : ranks) {
            rank.migrate(loadedVersion);
        }
    }

    // --- queries ---

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public int color() {
        return color;
    }

    public UUID owner() {
        return owner;
    }

    public String description() {
        return description;
    }

    public String motd() {
        return motd;
    }

    public long createdAt() {
        return createdAt;
    }

    public String statement() {
        return statement;
    }

    /** Who may join — see {@link JoinPolicy}. */
    public JoinPolicy joinPolicy() {
        return joinPolicy;
    }

    /** The open asks, keyed by applicant — read-only. */
    public Map<UUID, JoinRequest> joinRequests() {
        // A read-only view rather than a copy, so it shows later changes to the map.
        return Collections.unmodifiableMap(joinRequests);
    }

    /** Background colour (0xRRGGBB). */
    public int background() {
        return background;
    }

    /** Background opacity (alpha byte, {@link #MIN_BACKGROUND_ALPHA}–255); default {@link #DEFAULT_BACKGROUND_ALPHA}. */
    public int backgroundAlpha() {
        return backgroundAlpha;
    }

    /** The stance toward another group — {@link RelationType#NEUTRAL} when none is set. */
    public RelationType relationWith(UUID other) {
        // No entry means NEUTRAL, which matches putRelation erasing the entry instead of storing
        // NEUTRAL.
        Relation relation = relations.get(other);
        return relation == null ? RelationType.NEUTRAL : relation.type();
    }

    public Optional<Relation> relation(UUID other) {
        return Optional.ofNullable(relations.get(other));
    }

    public Map<UUID, Relation> relations() {
        return Collections.unmodifiableMap(relations);
    }

    public Optional<Relation.Proposal> proposalFrom(UUID from) {
        return Optional.ofNullable(proposals.get(from));
    }

    public Map<UUID, Relation.Proposal> proposals() {
        return Collections.unmodifiableMap(proposals);
    }

    /** Order-positional: the first entry is the highest rank. */
    public List<Rank> ranks() {
        return Collections.unmodifiableList(ranks);
    }

    public Map<UUID, ClanMember> members() {
        return Collections.unmodifiableMap(members);
    }

    public boolean isMember(UUID player) {
        return members.containsKey(player);
    }

    public Optional<Rank> rank(UUID rankId) {
        // Linear search by id; returns empty when no rank has that id.
        for (Rank rank : ranks) {
            if (rank.id().equals(rankId)) {
                return Optional.of(rank);
            }
        }
        return Optional.empty();
    }

    public Optional<Rank> rankOf(UUID player) {
        ClanMember member = members.get(player);
        // Empty both for non-members and for members whose rank id no longer exists.
        return member == null ? Optional.empty() : rank(member.rankId());
    }

    /** Zero-based index in the hierarchy (0 = highest), or -1 if not a member. */
    public int rankIndexOf(UUID player) {
        ClanMember member = members.get(player);
        if (member == null) {
            return -1;
        }
        // Also returns -1 for a member whose rank id is absent from the list.
        for (int i = 0; i < ranks.size(); i++) {
            if (ranks.get(i).id().equals(member.rankId())) {
                return i;
            }
        }
        return -1;
    }

    /** Whether the player may use a permission; the owner passes everything. */
    public boolean hasPermission(UUID player, RankPermission permission) {
        // The owner passes even without a member entry or rank, since setOwner can set any UUID.
        if (player.equals(owner)) {
            return true;
        }
        return rankOf(player).map(rank -> rank.has(permission)).orElse(false);
    }

    // --- mutation (internal to the data layer) ---

    boolean markSeen(UUID player, long time) {
        // Returns false for non-members, so the caller can tell that nothing changed.
        ClanMember member = members.get(player);
        if (member == null) {
            return false;
        }
        members.put(player, member.withLastSeen(time));
        return true;
    }

    void addMember(UUID player, UUID rankId, long now) {
        // Overwrites any existing entry, which resets joinedAt and lastSeen to now; rankId is not
        // checked against ranks.
        members.put(player, new ClanMember(player, rankId, now));
    }

    void removeMember(UUID player) {
        members.remove(player);
    }

    void setMemberRank(UUID player, UUID rankId) {
        // Does nothing for non-members.
        ClanMember member = members.get(player);
        if (member != null) {
            members.put(player, member.withRank(rankId));
        }
    }

    void insertRank(int index, Rank rank) {
        // index may range from 0 to size inclusive; List.add throws IndexOutOfBoundsException
        // outside that range.
        ranks.add(index, rank);
    }

    void removeRank(Rank rank) {
        // Removes by equality only; members holding this rank keep its id, so rankOf returns empty
        // for them.
        ranks.remove(rank);
    }

    void moveRank(int from, int to) {
        // to is applied after the removal: for [A,B,C,D], moveRank(0,2) removes A to leave
        // [B,C,D], then inserts it to give [B,C,A,D].
        Rank rank = ranks.remove(from);
        ranks.add(to, rank);
    }

    int indexOfRank(UUID rankId) {
        // Same search as rankIndexOf, but by rank id instead of by member.
        for (int i = 0; i < ranks.size(); i++) {
            if (ranks.get(i).id().equals(rankId)) {
                return i;
            }
        }
        return -1;
    }

    void setOwner(UUID owner) {
        // Changes only the field; the new owner's membership and rank are not touched here.
        this.owner = owner;
    }

    void setJoinPolicy(JoinPolicy joinPolicy) {
        this.joinPolicy = joinPolicy;
    }

    void putJoinRequest(JoinRequest request) {
        joinRequests.put(request.player(), request);
    }

    boolean removeJoinRequest(UUID player) {
        return joinRequests.remove(player) != null;
    }

    boolean pruneJoinRequests(long cutoff) {
        // Drops requests strictly older than cutoff and returns true if any were removed; with
        // cutoff 1000, a request at 999 goes and one at 1000 stays.
        return joinRequests.values().removeIf(request -> request.at() < cutoff);
    }

    void setBackground(int background, int alpha) {
        // Same masking and clamping as fromSave, so loaded and edited values follow one rule.
        this.background = background & 0xFFFFFF;
        this.backgroundAlpha = Math.max(MIN_BACKGROUND_ALPHA, Math.min(255, alpha));
    }

    void setStatement(String statement) {
        this.statement = statement;
    }

    /** Sets one side of a relation; {@link RelationType#NEUTRAL} erases it instead. */
    void putRelation(Relation relation) {
        // Keeps the map free of NEUTRAL entries, matching fromSave.
        if (relation.type() == RelationType.NEUTRAL) {
            relations.remove(relation.other());
        } else {
            relations.put(relation.other(), relation);
        }
    }

    void removeRelation(UUID other) {
        relations.remove(other);
    }

    void putProposal(Relation.Proposal proposal) {
        // One proposal per proposing group; a newer one replaces the older.
        proposals.put(proposal.from(), proposal);
    }

    void removeProposal(UUID from) {
        proposals.remove(from);
    }

    void setColor(int color) {
        this.color = color;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setMotd(String motd) {
        this.motd = motd;
    }
}
