/*
 * Carries the board contents and the viewer's permissions from server to client as a custom
 * payload. STREAM_CODEC hands encoding to write and decoding to read, which must handle the fields
 * in the same order. That order is two flags, the length limit and the post count, then for each
 * post its id, author, time, text, pinned and canDelete.
 */
package com.galnetec.nutecclans.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

// Board contents, sent to players who have the board open
public record BoardViewData(boolean canPost, boolean canPin, int maxLength, List<PostView> posts) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<BoardViewData> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("nutecclans", "board_data"));

    /**
     * This is the upper bound on the post count that read accepts. It is checked before the list
     * is allocated, so a corrupt or oversized count can't request a huge ArrayList.
     */
    private static final int MAX_LIST = 1000;

    public record PostView(UUID id, String author, long time, String text, boolean pinned, boolean canDelete) {}

    public static final StreamCodec<ByteBuf, BoardViewData> STREAM_CODEC = StreamCodec.ofMember(
            (value, buf) -> value.write(buf), BoardViewData::read);

    private void write(ByteBuf buf) {
        buf.writeBoolean(canPost);
        buf.writeBoolean(canPin);
        ByteBufCodecs.VAR_INT.encode(buf, maxLength);
        // The count is written before the posts so that read knows how many entries follow.
        ByteBufCodecs.VAR_INT.encode(buf, posts.size());
        for (PostView p : posts) {
            UUIDUtil.STREAM_CODEC.encode(buf, p.id());
            ByteBufCodecs.STRING_UTF8.encode(buf, p.author());
            buf.writeLong(p.time());
            ByteBufCodecs.STRING_UTF8.encode(buf, p.text());
            buf.writeBoolean(p.pinned());
            buf.writeBoolean(p.canDelete());
        }
    }

    private static BoardViewData read(ByteBuf buf) {
        boolean canPost = buf.readBoolean();
        boolean canPin = buf.readBoolean();
        int max = ByteBufCodecs.VAR_INT.decode(buf);
        int n = ByteBufCodecs.VAR_INT.decode(buf);
        if (n < 0 || n > MAX_LIST) throw new IllegalArgumentException("List too large: " + n);
        List<PostView> posts = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so these reads follow the field
            // order used by write.
            posts.add(new PostView(UUIDUtil.STREAM_CODEC.decode(buf), ByteBufCodecs.STRING_UTF8.decode(buf),
                    buf.readLong(), ByteBufCodecs.STRING_UTF8.decode(buf), buf.readBoolean(), buf.readBoolean()));
        }
        return new BoardViewData(canPost, canPin, max, posts);
    }

    @Override
    public Type<BoardViewData> type() {
        return TYPE;
    }
}
