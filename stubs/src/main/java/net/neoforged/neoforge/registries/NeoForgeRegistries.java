// Stand-in for the host's net.neoforged.neoforge.registries.NeoForgeRegistries: NeoForge's own registries (attachment types).
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>();

    private NeoForgeRegistries() {}

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "attachment_types"));

        private Keys() {}
    }

    /** The registry behind a registry key, or null when the stand-in has none for it. */
    @SuppressWarnings("unchecked")
    static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        // Only the attachment-type key resolves here. NeoForge has many more registries.
        return key.equals(Keys.ATTACHMENT_TYPES) ? (Registry<T>) ATTACHMENT_TYPES : null;
    }
}
