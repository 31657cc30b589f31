/*
 * Carries a snapshot of clan state for the client clan GUI as a custom network payload: the
 * viewer's own clan, other clans, invites, an optional clan page and a status line. `STREAM_CODEC`
 * pairs the instance method `write` with the static `read`, and the two must walk the fields in
 * exactly the same order, or every field after a mismatch is misread. Each optional section is
 * preceded by a presence boolean and each list by a VarInt count, which `read` bounds with
 * `checkSize` before allocating. Some small signed fields are shifted by one on the wire, and
 * negative rank indices are clamped to zero, so decoded values can differ from the sent ones.
 */
package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.data.RankPermission;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Snapshot driving the client clan GUI. Carries the viewer's own clan (if any), the list of
 * other clans (the "groups" list), the invites addressed to the viewer, an optional clan page
 * and an optional status message.
 */
public record ClanGuiData(boolean open, Optional<ClanView> clan, List<GroupSummary> groups, List<InviteView> invites, Optional<GroupPage> page, Optional<Component> status, boolean statusError) implements CustomPacketPayload {

	/**
	 * `level` travels as `level + 1`, so -1 round-trips. `rankIndex` is clamped to at least 0
	 * before sending, so a negative index arrives as 0.
	 */
	public record MemberView(UUID id, String name, Component rank, boolean online, int level, String dimension, long lastSeen, int rankIndex, int actions, long assignableRanks) {}

	/**
	 * `permissions` is a 64-bit mask sent as a fixed long. `memberCount` goes as a VarInt.
	 */
	public record RankView(UUID id, Component name, long permissions, int memberCount) {}

	/**
	 * The position of a rank in `ranks` is the rank index that `viewerRankIndex`,
	 * `MemberView.rankIndex` and `viewerCanTouchRank` refer to. For example, with five ranks,
	 * `viewerRankIndex` 2 and a non-owner viewer, `viewerCanTouchRank` is true for 3 and 4 and
	 * false for 0, 1, 2 and 5.
	 */
	public record ClanView(UUID id, String name, int color, String ownerName, boolean viewerIsOwner, boolean viewerCanInvite, Component viewerRank, long createdAt, String description, String motd, String statement, int background, int backgroundAlpha, List<RankView> ranks, List<MemberView> members, long viewerPermissions, int viewerRankIndex, int maxRanks, int joinPolicy, List<RequestView> requests, int landDefaults, long allyPermissions, boolean alliesEnter, List<BlockedView> blocked, int boardUnread) {
		/**
		 * Tests one permission by ANDing its bit into `viewerPermissions`; any nonzero result
		 * counts as granted.
		 */
		public boolean viewerHas( RankPermission permission ) { return (viewerPermissions & permission.bit()) != 0L; }

		/** Whether the viewer may act on rank index {@code index}: never index 0, otherwise as owner or for ranks below the viewer's own. */
		public boolean viewerCanTouchRank( int index ) { return index >= 1 && index < ranks.size() && (viewerIsOwner || index > viewerRankIndex); }

		/** Number of ranks. */
		public int rankCount() { return ranks.size(); }
	}

	public record BlockedView(UUID id, String name) {}

	public record RequestView(UUID player, String name, String message, long at) {}

	/**
	 * `incoming` and `outgoing` are sent shifted by one, so a value of -1 survives the trip.
	 */
	public record GroupSummary(UUID id, String name, int color, int memberCount, int online, int relation, int incoming, int outgoing, int joinPolicy, boolean requested) {}

	public record PageMember(String name, Component rank, boolean online) {}

	/**
	 * Shares the +1 wire shift on `incoming` and `outgoing` with `GroupSummary`. Page members
	 * carry only name, rank and online flag, without ids.
	 */
	public record GroupPage(UUID id, String name, int color, String statement, String ownerName, long createdAt, List<PageMember> members, int relation, int incoming, int outgoing) {}

	public record InviteView(UUID clanId, String clanName, int color, String inviterName, long expiresAt) {}

	/**
	 * Payload id `nutecclans:gui_data`, returned by `type()` so the networking layer can match
	 * this payload to its codec.
	 */
	public static final Type<ClanGuiData> TYPE = new Type<>( ResourceLocation.fromNamespaceAndPath( "nutecclans", "gui_data" ) );

	public static final int NONE = -1;

	/**
	 * `ofMember` takes an encoder shaped as an instance method receiving the buffer, and a decoder
	 * returning a new instance, which matches `write` and `read`.
	 */
	public static final StreamCodec<RegistryFriendlyByteBuf, ClanGuiData> STREAM_CODEC = StreamCodec.ofMember( ClanGuiData::write, ClanGuiData::read );

	/**
	 * Strings go through the library UTF-8 codec, which writes a VarInt length prefix before the
	 * bytes.
	 */
	private static void writeString( RegistryFriendlyByteBuf buf, String value ) {
		ByteBufCodecs.STRING_UTF8.encode( buf, value );
	}

	private static String readString( RegistryFriendlyByteBuf buf ) {
		return ByteBufCodecs.STRING_UTF8.decode( buf );
	}

	/**
	 * Field order here is the wire format. Any field added, removed or moved must change in `read`
	 * at the same position.
	 */
	private void write( RegistryFriendlyByteBuf buf ) {
		buf.writeBoolean( open );
		// A presence flag comes first, so `read` knows whether the whole `ClanView` block follows.
		buf.writeBoolean( clan.isPresent() );
		clan.ifPresent( c -> {
			UUIDUtil.STREAM_CODEC.encode( buf, c.id );
			writeString( buf, c.name );
			// Colors and `background` are written as fixed four-byte ints, which keep every bit
			// pattern, including negative ones, at the same size.
			buf.writeInt( c.color );
			writeString( buf, c.ownerName );
			buf.writeBoolean( c.viewerIsOwner );
			buf.writeBoolean( c.viewerCanInvite );
			ComponentSerialization.STREAM_CODEC.encode( buf, c.viewerRank );
			buf.writeLong( c.createdAt );
			writeString( buf, c.description );
			writeString( buf, c.motd );
			writeString( buf, c.statement );
			buf.writeInt( c.background );
			buf.writeVarInt( c.backgroundAlpha );
			buf.writeVarInt( c.ranks.size() );
			for ( RankView r : c.ranks ) {
				UUIDUtil.STREAM_CODEC.encode( buf, r.id );
				ComponentSerialization.STREAM_CODEC.encode( buf, r.name );
				buf.writeLong( r.permissions );
				buf.writeVarInt( r.memberCount );
			}
			buf.writeLong( c.viewerPermissions );
			// A negative viewer rank index is sent as 0, so the client cannot tell it apart from
			// rank 0.
			buf.writeVarInt( Math.max( 0, c.viewerRankIndex ) );
			buf.writeVarInt( c.maxRanks );
			buf.writeVarInt( c.members.size() );
			for ( MemberView m : c.members ) {
				UUIDUtil.STREAM_CODEC.encode( buf, m.id );
				writeString( buf, m.name );
				ComponentSerialization.STREAM_CODEC.encode( buf, m.rank );
				buf.writeBoolean( m.online );
				// Shifting by one turns -1 into 0 on the wire, a one-byte VarInt instead of the
				// five bytes a negative VarInt takes. `read` subtracts the one back.
				buf.writeVarInt( m.level + 1 );
				writeString( buf, m.dimension );
				buf.writeLong( m.lastSeen );
				buf.writeVarInt( Math.max( 0, m.rankIndex ) );
				buf.writeVarInt( m.actions );
				buf.writeLong( m.assignableRanks );
			}
			buf.writeVarInt( c.joinPolicy );
			buf.writeVarInt( c.requests.size() );
			for ( RequestView r : c.requests ) {
				UUIDUtil.STREAM_CODEC.encode( buf, r.player );
				writeString( buf, r.name );
				writeString( buf, r.message );
				buf.writeLong( r.at );
			}
			buf.writeVarInt( c.landDefaults );
			buf.writeLong( c.allyPermissions );
			buf.writeBoolean( c.alliesEnter );
			buf.writeVarInt( c.blocked.size() );
			for ( BlockedView b : c.blocked ) {
				UUIDUtil.STREAM_CODEC.encode( buf, b.id );
				writeString( buf, b.name );
			}
			buf.writeVarInt( c.boardUnread );
		} );

		buf.writeVarInt( groups.size() );
		for ( GroupSummary g : groups ) {
			UUIDUtil.STREAM_CODEC.encode( buf, g.id );
			writeString( buf, g.name );
			buf.writeInt( g.color );
			buf.writeVarInt( g.memberCount );
			buf.writeVarInt( g.online );
			buf.writeVarInt( g.relation );
			// Same +1 shift as for member level. `read` subtracts 1 from both values.
			buf.writeVarInt( g.incoming + 1 );
			buf.writeVarInt( g.outgoing + 1 );
			buf.writeVarInt( g.joinPolicy );
			buf.writeBoolean( g.requested );
		}

		buf.writeVarInt( invites.size() );
		for ( InviteView i : invites ) {
			UUIDUtil.STREAM_CODEC.encode( buf, i.clanId );
			writeString( buf, i.clanName );
			buf.writeInt( i.color );
			writeString( buf, i.inviterName );
			buf.writeLong( i.expiresAt );
		}

		// The page block uses the same presence-flag pattern as the clan block.
		buf.writeBoolean( page.isPresent() );
		page.ifPresent( p -> {
			UUIDUtil.STREAM_CODEC.encode( buf, p.id );
			writeString( buf, p.name );
			buf.writeInt( p.color );
			writeString( buf, p.statement );
			writeString( buf, p.ownerName );
			buf.writeLong( p.createdAt );
			buf.writeVarInt( p.members.size() );
			for ( PageMember m : p.members ) {
				writeString( buf, m.name );
				ComponentSerialization.STREAM_CODEC.encode( buf, m.rank );
				buf.writeBoolean( m.online );
			}
			buf.writeVarInt( p.relation );
			buf.writeVarInt( p.incoming + 1 );
			buf.writeVarInt( p.outgoing + 1 );
		} );

		// The optional component codec writes its own presence marker, so no separate boolean is
		// written for `status`.
		ComponentSerialization.OPTIONAL_STREAM_CODEC.encode( buf, status );
		buf.writeBoolean( statusError );
	}

	/**
	 * Upper bound on every list count, checked on decode only. A larger list still encodes, but
	 * the receiver throws while reading it.
	 */
	private static final int MAX_LIST = 1000;

	/**
	 * Mirror of `write`: every read here must consume the same type and count of bytes as the
	 * matching write, in the same order.
	 */
	private static ClanGuiData read( RegistryFriendlyByteBuf buf ) {
		boolean open = buf.readBoolean();
		Optional<ClanView> clan = Optional.empty();
		if ( buf.readBoolean() ) {
			UUID id = UUIDUtil.STREAM_CODEC.decode( buf );
			String name = readString( buf );
			int color = buf.readInt();
			String owner = readString( buf );
			boolean isOwner = buf.readBoolean();
			boolean canInvite = buf.readBoolean();
			Component viewerRank = ComponentSerialization.STREAM_CODEC.decode( buf );
			long createdAt = buf.readLong();
			String description = readString( buf );
			String motd = readString( buf );
			String statement = readString( buf );
			int background = buf.readInt();
			int backgroundAlpha = buf.readVarInt();
			// The count is checked before it becomes an `ArrayList` capacity, so a corrupt count
			// cannot request a huge allocation.
			int rankCount = checkSize( buf.readVarInt() );
			List<RankView> ranks = new ArrayList<>( rankCount );
			for ( int i = 0; i < rankCount; i++ ) {
				UUID rId = UUIDUtil.STREAM_CODEC.decode( buf );
				Component rName = ComponentSerialization.STREAM_CODEC.decode( buf );
				long rPerms = buf.readLong();
				int rMembers = buf.readVarInt();
				ranks.add( new RankView( rId, rName, rPerms, rMembers ) );
			}
			long viewerPerms = buf.readLong();
			// This value is not checked against `rankCount`. `viewerCanTouchRank` bounds its own
			// argument by `ranks.size()` and does not depend on this being in range.
			int viewerRankIndex = buf.readVarInt();
			int maxRanks = buf.readVarInt();
			int n = checkSize( buf.readVarInt() );
			List<MemberView> members = new ArrayList<>( n );
			for ( int i = 0; i < n; i++ ) {
				UUID mId = UUIDUtil.STREAM_CODEC.decode( buf );
				String mName = readString( buf );
				Component mRank = ComponentSerialization.STREAM_CODEC.decode( buf );
				boolean mOnline = buf.readBoolean();
				// Undoes the +1 from `write`. For example, a wire value of 0 gives level -1, and 5
				// gives 4.
				int mLevel = buf.readVarInt() - 1;
				String mDim = readString( buf );
				long mSeen = buf.readLong();
				int mRankIndex = buf.readVarInt();
				int mActions = buf.readVarInt();
				long mAssignable = buf.readLong();
				members.add( new MemberView( mId, mName, mRank, mOnline, mLevel, mDim, mSeen, mRankIndex, mActions, mAssignable ) );
			}
			int joinPolicy = buf.readVarInt();
			int rq = checkSize( buf.readVarInt() );
			List<RequestView> requests = new ArrayList<>( rq );
			// Java evaluates constructor arguments left to right, so the UUID, name, message and
			// timestamp are consumed in wire order. Reordering the arguments would break decoding.
			for ( int i = 0; i < rq; i++ ) requests.add( new RequestView( UUIDUtil.STREAM_CODEC.decode( buf ), readString( buf ), readString( buf ), buf.readLong() ) );
			int landDefaults = buf.readVarInt();
			long allyPerms = buf.readLong();
			boolean alliesEnter = buf.readBoolean();
			int nb = checkSize( buf.readVarInt() );
			List<BlockedView> blocked = new ArrayList<>( nb );
			// Relies on the same left-to-right argument evaluation as the request list.
			for ( int i = 0; i < nb; i++ ) blocked.add( new BlockedView( UUIDUtil.STREAM_CODEC.decode( buf ), readString( buf ) ) );
			int boardUnread = buf.readVarInt();
			clan = Optional.of( new ClanView( id, name, color, owner, isOwner, canInvite, viewerRank, createdAt, description, motd, statement, background, backgroundAlpha, ranks, members, viewerPerms, viewerRankIndex, maxRanks, joinPolicy, requests, landDefaults, allyPerms, alliesEnter, blocked, boardUnread ) );
		}
		int g = checkSize( buf.readVarInt() );
		List<GroupSummary> groups = new ArrayList<>( g );
		for ( int i = 0; i < g; i++ ) {
			UUID gId = UUIDUtil.STREAM_CODEC.decode( buf );
			String gName = readString( buf );
			int gColor = buf.readInt();
			int gMembers = buf.readVarInt();
			int gOnline = buf.readVarInt();
			int gRelation = buf.readVarInt();
			// Inverse of the +1 shift in `write`. Wire values 0 and 3 become -1 and 2.
			int gIn = buf.readVarInt() - 1;
			int gOut = buf.readVarInt() - 1;
			int gPolicy = buf.readVarInt();
			boolean gRequested = buf.readBoolean();
			groups.add( new GroupSummary( gId, gName, gColor, gMembers, gOnline, gRelation, gIn, gOut, gPolicy, gRequested ) );
		}
		int inv = checkSize( buf.readVarInt() );
		List<InviteView> invites = new ArrayList<>( inv );
		for ( int i = 0; i < inv; i++ ) {
			UUID clanId = UUIDUtil.STREAM_CODEC.decode( buf );
			String clanName = readString( buf );
			int color = buf.readInt();
			String inviter = readString( buf );
			long expiresAt = buf.readLong();
			invites.add( new InviteView( clanId, clanName, color, inviter, expiresAt ) );
		}
		Optional<GroupPage> page = Optional.empty();
		if ( buf.readBoolean() ) {
			UUID pId = UUIDUtil.STREAM_CODEC.decode( buf );
			String pName = readString( buf );
			int pColor = buf.readInt();
			String pStatement = readString( buf );
			String pOwner = readString( buf );
			long pCreated = buf.readLong();
			int pn = checkSize( buf.readVarInt() );
			List<PageMember> pMembers = new ArrayList<>( pn );
			for ( int i = 0; i < pn; i++ )
				pMembers.add( new PageMember( readString( buf ), ComponentSerialization.STREAM_CODEC.decode( buf ), buf.readBoolean() ) );
			int pRelation = buf.readVarInt();
			int pIn = buf.readVarInt() - 1;
			int pOut = buf.readVarInt() - 1;
			page = Optional.of( new GroupPage( pId, pName, pColor, pStatement, pOwner, pCreated, pMembers, pRelation, pIn, pOut ) );
		}
		// Reads the optional component in the format its paired encoder wrote it, including that
		// encoder's own presence marker.
		Optional<Component> status = ComponentSerialization.OPTIONAL_STREAM_CODEC.decode( buf );
		boolean statusError = buf.readBoolean();
		return new ClanGuiData( open, clan, groups, invites, page, status, statusError );
	}

	/**
	 * Rejects negative counts, which a VarInt can carry, as well as counts above `MAX_LIST`. The
	 * exception aborts decoding of the whole payload rather than returning a partial snapshot.
	 */
	private static int checkSize( int n ) {
		if ( n < 0 || n > MAX_LIST )
			throw new IllegalArgumentException( "List too large: " + n );
		return n;
	}

	/**
	 * Returns the shared `TYPE` constant, the id the payload is registered and dispatched under.
	 */
	@Override
	public Type<ClanGuiData> type() { return TYPE; }
}
