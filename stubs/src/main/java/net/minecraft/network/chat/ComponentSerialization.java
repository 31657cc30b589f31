// Stand-in for the host's net.minecraft.network.chat.ComponentSerialization: stream codecs carrying a whole component (contents, arguments, style, siblings).
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import java.util.Optional;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    /**
     * Uses its own byte layout; the game's component stream codec writes the component as an NBT
     * tag, so neither can read the other's bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            StreamCodec.of(ComponentSerialization::write, ComponentSerialization::read);

    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, c) -> {
                buf.writeBoolean(c.isPresent());
                c.ifPresent(v -> write(buf, v));
            },
            buf -> buf.readBoolean() ? Optional.of(read(buf)) : Optional.empty());

    private static void str(ByteBuf buf, String s) {
        ByteBufCodecs.STRING_UTF8.encode(buf, s);
    }

    private static String str(ByteBuf buf) {
        return ByteBufCodecs.STRING_UTF8.decode(buf);
    }

    static void write(ByteBuf buf, Component c) {
        // A component that is not a MutableComponent is flattened to a literal of its whole
        // string, so its translation key and separate siblings are lost; the game's codec keeps
        // them.
        MutableComponent m = c instanceof MutableComponent mc ? mc : Component.literal(c.getString()).setStyle(c.getStyle());
        if (m.text() != null) {
            buf.writeByte(0);
            str(buf, m.text());
        } else {
            buf.writeByte(1);
            str(buf, m.key());
            buf.writeBoolean(m.fallback() != null);
            if (m.fallback() != null) str(buf, m.fallback());
            ByteBufCodecs.writeVarInt(buf, m.args().length);
            for (Object a : m.args()) {
                buf.writeBoolean(a instanceof Component);
                if (a instanceof Component ac) write(buf, ac);
                else str(buf, String.valueOf(a));
            }
        }
        Object[] v = m.getStyle().values();
        int mask = 0;
        for (int i = 0; i < v.length; i++) if (v[i] != null) mask |= 1 << i;
        buf.writeByte(mask);
        if (v[0] != null) buf.writeInt((Integer) v[0]);
        for (int i = 1; i <= 5; i++) if (v[i] != null) buf.writeBoolean((Boolean) v[i]);
        if (v[6] instanceof ClickEvent click) {
            ByteBufCodecs.writeVarInt(buf, click.getAction().ordinal());
            str(buf, click.getValue());
        }
        if (v[7] instanceof HoverEvent hover) write(buf, hover.getValue(HoverEvent.Action.SHOW_TEXT));
        ByteBufCodecs.writeVarInt(buf, m.getSiblings().size());
        for (Component s : m.getSiblings()) write(buf, s);
    }

    static MutableComponent read(ByteBuf buf) {
        MutableComponent m;
        if (buf.readByte() == 0) {
            m = Component.literal(str(buf));
        } else {
            String key = str(buf);
            String fallback = buf.readBoolean() ? str(buf) : null;
            Object[] args = new Object[ByteBufCodecs.readVarInt(buf)];
            for (int i = 0; i < args.length; i++) args[i] = buf.readBoolean() ? read(buf) : str(buf);
            m = Component.translatableWithFallback(key, fallback, args);
        }
        int mask = buf.readUnsignedByte();
        Object[] v = new Object[8];
        if ((mask & 1) != 0) v[0] = buf.readInt();
        for (int i = 1; i <= 5; i++) if ((mask & (1 << i)) != 0) v[i] = buf.readBoolean();
        if ((mask & 64) != 0) v[6] = new ClickEvent(ClickEvent.Action.values()[ByteBufCodecs.readVarInt(buf)], str(buf));
        if ((mask & 128) != 0) v[7] = new HoverEvent(HoverEvent.Action.SHOW_TEXT, read(buf));
        m.setStyle(Style.of(v));
        for (int n = ByteBufCodecs.readVarInt(buf); n > 0; n--) m.append(read(buf));
        return m;
    }
}
