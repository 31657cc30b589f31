// Stand-in for NeoForge's net.neoforged.neoforge.attachment.AttachmentHolder: keeps attachment values; saves the serializable ones to a tag and reads them back.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.DataResult;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new IdentityHashMap<>();
    /** Saved values read back before their type was asked for, by the type's registry id. */
    private final Map<String, Tag> unread = new HashMap<>();

    public final boolean hasData(Supplier<? extends AttachmentType<?>> type) { return hasData(type.get()); }

    public final boolean hasData(AttachmentType<?> type) {
        readSaved(type);
        return attachments.containsKey(type);
    }

    /** The value, made from the type's default (and kept) when absent. */
    public final <T> T getData(Supplier<AttachmentType<T>> type) { return getData(type.get()); }

    @SuppressWarnings("unchecked")
    public final <T> T getData(AttachmentType<T> type) {
        readSaved(type);
        Object value = attachments.get(type);
        if (value == null) {
            value = type.defaultValue.get();
            attachments.put(type, value);
            onAttachmentsChanged();
        }
        return (T) value;
    }

    public final <T> T setData(Supplier<AttachmentType<T>> type, T value) { return setData(type.get(), value); }

    @SuppressWarnings("unchecked")
    public final <T> T setData(AttachmentType<T> type, T value) {
        readSaved(type);
        // A null value is stored as is here, while NeoForge's setData rejects null.
        T old = (T) attachments.put(type, value);
        onAttachmentsChanged();
        return old;
    }

    public final <T> T removeData(Supplier<AttachmentType<T>> type) { return removeData(type.get()); }

    @SuppressWarnings("unchecked")
    public final <T> T removeData(AttachmentType<T> type) {
        readSaved(type);
        T old = (T) attachments.remove(type);
        if (old != null) onAttachmentsChanged();
        return old;
    }

    /** Called when a value is added, replaced or removed. */
    protected void onAttachmentsChanged() {}

    /** The serializable values (codec present, predicate true) under their registry ids; null when there are none. */
    @SuppressWarnings("unchecked")
    public CompoundTag serializeAttachments() {
        CompoundTag out = new CompoundTag();
        unread.forEach((id, tag) -> out.put(id, tag.copy()));
        for (Map.Entry<AttachmentType<?>, Object> e : attachments.entrySet()) {
            AttachmentType<Object> type = (AttachmentType<Object>) e.getKey();
            ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (type.codec == null || id == null || !type.shouldSerialize.test(e.getValue())) continue;
            DataResult<Tag> encoded = type.codec.encodeStart(NbtOps.INSTANCE, e.getValue());
            encoded.result().ifPresent(tag -> out.put(id.toString(), tag));
        }
        return out.isEmpty() ? null : out;
    }

    /** Keeps saved values; each is decoded when its type is first asked for (types may register later). */
    public void deserializeAttachments(CompoundTag tag) {
        // Saved entries are kept undecoded here, unknown ids included, and serializeAttachments
        // writes them back. NeoForge decodes each entry at once and drops ids with no registered
        // type, logging an error.
        for (String key : tag.getAllKeys()) unread.put(key, tag.get(key));
    }

    private void readSaved(AttachmentType<?> type) {
        if (unread.isEmpty()) return;
        ResourceLocation id = NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
        Tag saved = id == null ? null : unread.remove(id.toString());
        if (saved == null || type.codec == null) return;
        type.codec.parse(NbtOps.INSTANCE, saved).result().ifPresent(v -> attachments.put(type, v));
    }
}
