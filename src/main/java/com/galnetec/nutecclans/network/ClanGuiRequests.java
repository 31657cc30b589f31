/*
 * Defines the client-to-server payloads the clan GUI sends, one record per action, each pairing a
 * namespaced Type id with a StreamCodec that writes its fields in the listed order and reads them
 * back in that same order. Integer selectors such as op, action, field, policy and view travel as
 * plain varints and are not range-checked here. Strings and the chunk list are length-capped by
 * their codecs, so oversize input fails at encode on the sender or at decode on the receiver.
 * Records without fields use unit codecs and write no bytes, so the packet type alone names the
 * request.
 */
package com.galnetec.nutecclans.network;

import com.galnetec.nutecclans.data.ClaimService;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → server requests from the clan GUI. Each action is its own small payload
 * carrying only the intent (target, input), never the acting player.
 */
public final class ClanGuiRequests {

    /**
     * Character cap used by the Create codec; a name over 64 characters makes the codec throw
     * instead of being truncated.
     */
    public static final int MAX_NAME_CHARS = 64;
    /**
     * Character cap used by the EditText codec; BoardPost uses its own larger literal of 4100
     * rather than this constant.
     */
    public static final int MAX_TEXT_CHARS = 2100;

    /**
     * Holder for the nested payload records only, never instantiated.
     */
    private ClanGuiRequests() {}

    /** Client asks the server for the GUI's data. */
    public record Open() implements CustomPacketPayload {
        /**
         * Each payload's path under the nutecclans namespace must be unique, because the Type id
         * is what the receiving side matches an incoming packet against.
         */
        public static final Type<Open> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_open"));
        /**
         * unit writes zero bytes and decodes to this one shared instance; every Open is equal to
         * it, so any Open passed to encode is accepted.
         */
        public static final StreamCodec<ByteBuf, Open> STREAM_CODEC = StreamCodec.unit(new Open());
        @Override public Type<Open> type() { return TYPE; }
    }

    /** Create a clan with the given name. */
    public record Create(String name) implements CustomPacketPayload {
        public static final Type<Create> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_create"));
        /**
         * Single-field composite: the name is written as a length-prefixed UTF-8 string and
         * checked against MAX_NAME_CHARS on both encode and decode.
         */
        public static final StreamCodec<ByteBuf, Create> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(MAX_NAME_CHARS), Create::name, Create::new);
        @Override public Type<Create> type() { return TYPE; }
    }

    /** Invite the named player. */
    public record Invite(String playerName) implements CustomPacketPayload {
        public static final Type<Invite> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_invite"));
        /**
         * Caps the player name at a literal 16 characters rather than MAX_NAME_CHARS, so a
         * 17-character name already fails to encode.
         */
        public static final StreamCodec<ByteBuf, Invite> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(16), Invite::playerName, Invite::new);
        @Override public Type<Invite> type() { return TYPE; }
    }

    /** Accept/decline a pending invite to clan {@code clanId}. */
    public record RespondInvite(UUID clanId, boolean accept) implements CustomPacketPayload {
        public static final Type<RespondInvite> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_respond_invite"));
        /**
         * Writes the UUID as two 8-byte longs and then one boolean byte, 17 bytes in total, so
         * clanId must be non-null.
         */
        public static final StreamCodec<ByteBuf, RespondInvite> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, RespondInvite::clanId,
                ByteBufCodecs.BOOL, RespondInvite::accept, RespondInvite::new);
        @Override public Type<RespondInvite> type() { return TYPE; }
    }

    /** Leave the sender's clan. */
    public record Leave() implements CustomPacketPayload {
        public static final Type<Leave> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_leave"));
        /**
         * Carries no data, so whoever leaves has to be taken from the connection that delivered
         * the packet.
         */
        public static final StreamCodec<ByteBuf, Leave> STREAM_CODEC = StreamCodec.unit(new Leave());
        @Override public Type<Leave> type() { return TYPE; }
    }

    /** Apply a member action to the target member. */
    public record Member(UUID target, int action) implements CustomPacketPayload {
        public static final Type<Member> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_member"));
        /**
         * action is a varint with no range check here; values 0 to 127 take one byte, while a
         * negative value takes five.
         */
        public static final StreamCodec<ByteBuf, Member> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Member::target,
                ByteBufCodecs.VAR_INT, Member::action, Member::new);
        @Override public Type<Member> type() { return TYPE; }
    }

    /** Assign the target member the given rank. */
    public record SetRank(UUID target, UUID rankId) implements CustomPacketPayload {
        public static final Type<SetRank> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_set_rank"));
        /**
         * Both UUIDs are written unconditionally, 32 bytes together, so neither target nor rankId
         * may be null.
         */
        public static final StreamCodec<ByteBuf, SetRank> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, SetRank::target,
                UUIDUtil.STREAM_CODEC, SetRank::rankId, SetRank::new);
        @Override public Type<SetRank> type() { return TYPE; }
    }

    /** Rank edit action selected by {@code op}; the other fields carry its input. */
    public record RankEdit(int op, UUID rankId, String name, int permission, boolean value)
            implements CustomPacketPayload {
        public static final Type<RankEdit> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_rank_edit"));
        /**
         * All five fields are written in this exact order whatever op holds, so inputs an op does
         * not need still require non-null placeholders: a rankId and a name of at most 32
         * characters. Reordering entries here changes the wire layout for both sides at once.
         */
        public static final StreamCodec<ByteBuf, RankEdit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, RankEdit::op,
                UUIDUtil.STREAM_CODEC, RankEdit::rankId,
                ByteBufCodecs.stringUtf8(32), RankEdit::name,
                ByteBufCodecs.VAR_INT, RankEdit::permission,
                ByteBufCodecs.BOOL, RankEdit::value, RankEdit::new);
        @Override public Type<RankEdit> type() { return TYPE; }

        /**
         * Fixed UUID constant available for rankId, which the codec requires to be non-null for
         * every op.
         */
        public static final UUID NONE = new UUID(0L, 0L);
    }

    /** Request viewing of another clan. */
    public record ViewGroup(UUID clanId) implements CustomPacketPayload {
        public static final Type<ViewGroup> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_view_group"));
        /**
         * A 16-byte payload holding only the UUID of the clan to view.
         */
        public static final StreamCodec<ByteBuf, ViewGroup> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, ViewGroup::clanId, ViewGroup::new);
        @Override public Type<ViewGroup> type() { return TYPE; }
    }

    /** Edit the clan text field selected by {@code field}. */
    public record EditText(int field, String text) implements CustomPacketPayload {
        /**
         * field selects the text being edited as a bare varint; the codec passes any int through
         * unchecked.
         */
        public static final Type<EditText> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_edit_text"));
        /**
         * The text is capped at MAX_TEXT_CHARS.
         */
        public static final StreamCodec<ByteBuf, EditText> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, EditText::field,
                ByteBufCodecs.stringUtf8(MAX_TEXT_CHARS), EditText::text, EditText::new);
        @Override public Type<EditText> type() { return TYPE; }
    }

    /** Set the clan color (packed RGB). */
    public record SetColor(int rgb) implements CustomPacketPayload {
        public static final Type<SetColor> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_set_color"));
        /**
         * Uses a fixed 4-byte INT: a packed color such as 0xFF8800 is above 2^21 and would need
         * four varint bytes anyway, and any value with the top bit set would need five.
         */
        public static final StreamCodec<ByteBuf, SetColor> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, SetColor::rgb, SetColor::new);
        @Override public Type<SetColor> type() { return TYPE; }
    }

    /** Set the profile background: packed RGB plus an alpha. */
    public record SetBackground(int rgb, int alpha) implements CustomPacketPayload {
        public static final Type<SetBackground> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_set_background"));
        /**
         * rgb goes as a fixed 4-byte INT while alpha goes as a varint, so an alpha of 0 to 127
         * costs one byte and 128 to 255 costs two.
         */
        public static final StreamCodec<ByteBuf, SetBackground> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, SetBackground::rgb,
                ByteBufCodecs.VAR_INT, SetBackground::alpha, SetBackground::new);
        @Override public Type<SetBackground> type() { return TYPE; }
    }

    /** Relation request toward another clan, selected by {@code op}. */
    public record RelationRequest(UUID other, int op) implements CustomPacketPayload {
        public static final Type<RelationRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_relation"));
        /**
         * op is an unchecked varint choosing the relation action toward the clan whose UUID is in
         * other.
         */
        public static final StreamCodec<ByteBuf, RelationRequest> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, RelationRequest::other,
                ByteBufCodecs.VAR_INT, RelationRequest::op, RelationRequest::new);
        @Override public Type<RelationRequest> type() { return TYPE; }
    }

    /**
     * Join/withdraw request ({@code withdraw} true = withdraw a pending request;
     * false = file one).
     */
    public record JoinGroup(UUID clanId, boolean withdraw, String message) implements CustomPacketPayload {
        public static final Type<JoinGroup> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_join_group"));
        /**
         * message is written even when withdraw is true, so it must always be non-null and at most
         * 400 characters; the payload is 16 UUID bytes, one boolean byte, then the prefixed
         * string.
         */
        public static final StreamCodec<ByteBuf, JoinGroup> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, JoinGroup::clanId,
                ByteBufCodecs.BOOL, JoinGroup::withdraw,
                ByteBufCodecs.stringUtf8(400), JoinGroup::message, JoinGroup::new);
        @Override public Type<JoinGroup> type() { return TYPE; }
    }

    /** Approve/deny a pending join request: {@code approve} true = approve. */
    public record RespondJoin(UUID player, boolean approve) implements CustomPacketPayload {
        public static final Type<RespondJoin> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_respond_join"));
        /**
         * UUID then boolean, 17 bytes; player must be non-null because the codec writes it
         * unconditionally.
         */
        public static final StreamCodec<ByteBuf, RespondJoin> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, RespondJoin::player,
                ByteBufCodecs.BOOL, RespondJoin::approve, RespondJoin::new);
        @Override public Type<RespondJoin> type() { return TYPE; }
    }

    /** Set the clan's join policy. */
    public record SetJoinPolicy(int policy) implements CustomPacketPayload {
        public static final Type<SetJoinPolicy> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_join_policy"));
        /**
         * policy is a bare varint, so the codec accepts any int, negatives included.
         */
        public static final StreamCodec<ByteBuf, SetJoinPolicy> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, SetJoinPolicy::policy, SetJoinPolicy::new);
        @Override public Type<SetJoinPolicy> type() { return TYPE; }
    }

    /** Ask for the claim map around center chunk {@code (centerX, centerZ)}, {@code radius} chunks. */
    public record ClaimMapRequest(int centerX, int centerZ, int radius) implements CustomPacketPayload {
        public static final Type<ClaimMapRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_claim_map"));
        /**
         * Chunk coordinates go as fixed INTs because they may be negative, which would cost five
         * bytes as a varint; radius goes as a varint, so a radius of 8 costs one byte, and no
         * bound on it is applied here.
         */
        public static final StreamCodec<ByteBuf, ClaimMapRequest> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.INT, ClaimMapRequest::centerX,
                ByteBufCodecs.INT, ClaimMapRequest::centerZ,
                ByteBufCodecs.VAR_INT, ClaimMapRequest::radius, ClaimMapRequest::new);
        @Override public Type<ClaimMapRequest> type() { return TYPE; }
    }

    /** Claim ({@code claim=true}) or unclaim the selected map chunks. */
    public record ClaimChunks(boolean claim, List<Long> chunks) implements CustomPacketPayload {
        /**
         * chunks must be non-null with no null elements, since each Long is unboxed for VAR_LONG,
         * and a negative value costs up to ten bytes on the wire.
         */
        public static final Type<ClaimChunks> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_claim_chunks"));
        /**
         * list(MAX_BATCH) is checked on both encode and decode, so a selection above MAX_BATCH (128)
         * chunks throws and has to be split across several payloads.
         */
        public static final StreamCodec<ByteBuf, ClaimChunks> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, ClaimChunks::claim,
                ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list(ClaimService.MAX_BATCH)),
                ClaimChunks::chunks, ClaimChunks::new);
        @Override public Type<ClaimChunks> type() { return TYPE; }
    }

    /** Land edit selected by {@code op}. */
    public record LandEdit(int op, int index, boolean value, long chunk) implements CustomPacketPayload {
        /**
         * Named values 0, 1 and 2 declared next to op; the codec does not compare op against these
         * or any other constant.
         */
        public static final int DEFAULT_FLAG = 0, ALLY_PERMISSION = 1, CHUNK_FLAG = 2;
        /** Reset the selected chunk's overrides. */
        public static final int CHUNK_RESET = 3;
        /**
         * Value 4, following CHUNK_RESET's 3, so the five constants span 0 to 4.
         */
        public static final int ALLY_ENTER = 4;
        public static final Type<LandEdit> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_land_edit"));
        /**
         * All four fields are written whatever op holds, so an op that needs only some of them
         * still sends the rest; chunk as a VAR_LONG takes up to ten bytes when negative.
         */
        public static final StreamCodec<ByteBuf, LandEdit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LandEdit::op,
                ByteBufCodecs.VAR_INT, LandEdit::index,
                ByteBufCodecs.BOOL, LandEdit::value,
                ByteBufCodecs.VAR_LONG, LandEdit::chunk, LandEdit::new);
        @Override public Type<LandEdit> type() { return TYPE; }
    }

    /** Set a container's access mode. */
    public record ContainerLockEdit(int containerId, int mode) implements CustomPacketPayload {
        /**
         * The path has no gui_ prefix, unlike most ids in this holder; only uniqueness of the full
         * id matters. containerId and mode are both unchecked varints.
         */
        public static final Type<ContainerLockEdit> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "container_lock_edit"));
        public static final StreamCodec<ByteBuf, ContainerLockEdit> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, ContainerLockEdit::containerId,
                ByteBufCodecs.VAR_INT, ContainerLockEdit::mode, ContainerLockEdit::new);
        @Override public Type<ContainerLockEdit> type() { return TYPE; }
    }

    /** Go to the clan home. */
    public record GoHome() implements CustomPacketPayload {
        public static final Type<GoHome> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_go_home"));
        /**
         * Empty unit payload: the request has no parameters and writes no bytes.
         */
        public static final StreamCodec<ByteBuf, GoHome> STREAM_CODEC = StreamCodec.unit(new GoHome());
        @Override public Type<GoHome> type() { return TYPE; }
    }

    /** Client asks to read the clan board. */
    public record BoardRequest() implements CustomPacketPayload {
        public static final Type<BoardRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_board"));
        /**
         * Like Open, this read request sends no bytes, only its Type.
         */
        public static final StreamCodec<ByteBuf, BoardRequest> STREAM_CODEC = StreamCodec.unit(new BoardRequest());
        @Override public Type<BoardRequest> type() { return TYPE; }
    }

    /** Post a new board post. */
    public record BoardPost(String text) implements CustomPacketPayload {
        public static final Type<BoardPost> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_board_post"));
        /**
         * Caps the post at 4100 characters as a separate literal, so changing MAX_TEXT_CHARS
         * leaves this cap as it is.
         */
        public static final StreamCodec<ByteBuf, BoardPost> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(4100), BoardPost::text, BoardPost::new);
        @Override public Type<BoardPost> type() { return TYPE; }
    }

    /** Per-post board action selected by {@code op}. */
    public record BoardAction(UUID post, int op) implements CustomPacketPayload {
        public static final Type<BoardAction> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_board_action"));
        /**
         * post names a board entry by UUID, and op chooses the action as an unchecked varint.
         */
        public static final StreamCodec<ByteBuf, BoardAction> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, BoardAction::post,
                ByteBufCodecs.VAR_INT, BoardAction::op, BoardAction::new);
        @Override public Type<BoardAction> type() { return TYPE; }
    }

    /** Request the activity-log page for the given view. */
    public record LogsRequest(int view) implements CustomPacketPayload {
        public static final Type<LogsRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_logs"));
        /**
         * view is a single varint selecting which log page is requested.
         */
        public static final StreamCodec<ByteBuf, LogsRequest> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, LogsRequest::view, LogsRequest::new);
        @Override public Type<LogsRequest> type() { return TYPE; }
    }

    /** Block-list edit: add ({@code add=true}) or remove ({@code add=false}) a player. */
    public record BlockPlayer(boolean add, String name, UUID id) implements CustomPacketPayload {
        public static final Type<BlockPlayer> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_block_player"));
        /**
         * Writes add, then name capped at 16 characters, then id; name and id are both always
         * written, so both must be non-null.
         */
        public static final StreamCodec<ByteBuf, BlockPlayer> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, BlockPlayer::add,
                ByteBufCodecs.stringUtf8(16), BlockPlayer::name,
                UUIDUtil.STREAM_CODEC, BlockPlayer::id, BlockPlayer::new);
        @Override public Type<BlockPlayer> type() { return TYPE; }
    }

    /** Request the player's borders. */
    public record BorderRequest() implements CustomPacketPayload {
        /**
         * The path border_request has no gui_ prefix, unlike most ids in this holder.
         */
        public static final Type<BorderRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "border_request"));
        public static final StreamCodec<ByteBuf, BorderRequest> STREAM_CODEC =
                StreamCodec.unit(new BorderRequest());
        @Override public Type<BorderRequest> type() { return TYPE; }
    }

    /** Request the player list for the claim map. */
    public record MapPlayersRequest() implements CustomPacketPayload {
        public static final Type<MapPlayersRequest> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_map_players"));
        /**
         * No fields; this request is fully described by its Type.
         */
        public static final StreamCodec<ByteBuf, MapPlayersRequest> STREAM_CODEC =
                StreamCodec.unit(new MapPlayersRequest());
        @Override public Type<MapPlayersRequest> type() { return TYPE; }
    }

    /** Set the clan home, or clear it ({@code clear=true}). */
    public record SetHome(boolean clear) implements CustomPacketPayload {
        public static final Type<SetHome> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_set_home"));
        /**
         * The home position itself is not in the payload; only the set-or-clear choice is sent, as
         * one boolean byte.
         */
        public static final StreamCodec<ByteBuf, SetHome> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, SetHome::clear, SetHome::new);
        @Override public Type<SetHome> type() { return TYPE; }
    }

    /** Disband the whole clan. */
    public record Disband() implements CustomPacketPayload {
        public static final Type<Disband> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("nutecclans", "gui_disband"));
        /**
         * Sends no bytes and no confirmation flag; the Type alone carries the disband request.
         */
        public static final StreamCodec<ByteBuf, Disband> STREAM_CODEC =
                StreamCodec.unit(new Disband());
        @Override public Type<Disband> type() { return TYPE; }
    }
}
