/*
 * Holds a container's lock: owner, optional clan, sharing mode and creation time, stored as a
 * NeoForge data attachment. The attachment defaults to NONE, and only records that are not isNone
 * get serialized, so unlocked containers save nothing. register must be given the mod event bus
 * before LOCK can be resolved.
 */
package com.galnetec.nutecclans.containers;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.UUIDUtil;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Ownership and sharing mode of a locked container. */
public record ContainerLock(UUID owner, Optional<UUID> clan, Mode mode, long created) {

    public enum Mode {
        PRIVATE,
        CLAN,
        PUBLIC;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public String translationKey() {
            return "nutecclans.container.mode." + id();
        }

        /**
         * Matching is exact and case-sensitive against the lowercase id, so "clan" gives CLAN
         * while "Clan" or any unknown string falls back to PRIVATE.
         */
        public static Mode byId(String id) {
            for (Mode m : values()) {
                if (m.id().equals(id)) return m;
            }
            return PRIVATE;
        }

        /** Mode for an ordinal, or null if the index is out of range. */
        public static Mode byOrdinal(int ordinal) {
            Mode[] values = values();
            return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
        }
    }

    private static final UUID NOBODY = new UUID(0, 0);
    /**
     * Sentinel for "no lock": the all-zero owner with created 0; its PUBLIC mode is what callers
     * see for an unlocked container.
     */
    static final ContainerLock NONE = new ContainerLock(NOBODY, Optional.empty(), Mode.PUBLIC, 0L);

    /** True when this record means "not locked" (the attachment default). */
    public boolean isNone() {
        // Only owner and created are checked, so a record with the zero owner but a nonzero
        // created time counts as locked and is saved.
        return owner.equals(NOBODY) && created == 0L;
    }

    public ContainerLock withMode(Mode m) {
        return new ContainerLock(owner, clan, m, created);
    }

    /**
     * Mode is stored as its id string, and a missing "created" field decodes as 0.
     */
    private static final MapCodec<ContainerLock> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            UUIDUtil.CODEC.fieldOf("owner").forGetter(ContainerLock::owner),
            UUIDUtil.CODEC.optionalFieldOf("clan").forGetter(ContainerLock::clan),
            Codec.STRING.xmap(Mode::byId, Mode::id).fieldOf("mode").forGetter(ContainerLock::mode),
            Codec.LONG.optionalFieldOf("created", 0L).forGetter(ContainerLock::created)
    ).apply(i, ContainerLock::new));

    private static final DeferredRegister<AttachmentType<?>> ATTACHMENTS =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "nutecclans");

    /**
     * The serialize predicate skips writing the default record.
     */
    public static final Supplier<AttachmentType<ContainerLock>> LOCK = ATTACHMENTS.register(
            "container_lock", () -> AttachmentType.builder(() -> ContainerLock.NONE)
                    .serialize(CODEC.codec(), l -> !l.isNone())
                    .build());

    public static void register(IEventBus modBus) {
        ATTACHMENTS.register(modBus);
    }
}
