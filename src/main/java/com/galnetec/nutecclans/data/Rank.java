package com.galnetec.nutecclans.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;

/** A rank with its own permission set. Built-ins carry a {@link DefaultRank} template
 * (newer permissions that the template qualifies for are added on upgrade); custom ranks don't.
 * The display name is optional: built-ins show translated defaults. */
public final class Rank {
    /**
     * Permissions are saved as ids, not bits, so reordering the enum does not corrupt saves. An
     * unknown template id decodes as no template, which leaves a custom rank.
     */
    public static final Codec<Rank> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(r -> r.id),
            Codec.STRING.optionalFieldOf("name").forGetter(r -> Optional.ofNullable(r.customName)),
            Codec.STRING.optionalFieldOf("template").forGetter(r ->
                    Optional.ofNullable(r.template).map(DefaultRank::id)),
            Codec.STRING.listOf().fieldOf("permissions").forGetter(Rank::permissionIdsForSave)
    ).apply(i, Rank::fromSave));

    private final UUID id;
    private String customName; // null for built-ins (translation key instead)
    private final DefaultRank template; // null for fully custom ranks
    /**
     * An EnumSet iterates in declaration order. Saved ids therefore list known permissions in enum
     * order, then unknown ids in load order.
     */
    private final EnumSet<RankPermission> permissions = EnumSet.noneOf(RankPermission.class);
    // Saved ids that match no known permission, written back unchanged on save.
    private final Set<String> unknownPermissions = new LinkedHashSet<>();

    private Rank(UUID id, String customName, DefaultRank template) {
        this.id = id;
        this.customName = customName;
        this.template = template;
    }

    public static Rank fromTemplate(DefaultRank template) {
        // Each call gets a fresh random id. It grants every permission whose default minimum is at
        // or below the template.
        Rank rank = new Rank(UUID.randomUUID(), null, template);
        for (RankPermission p : RankPermission.values()) {
            if (p.isDefaultFor(template)) rank.permissions.add(p);
        }
        return rank;
    }

    public static Rank custom(String name) {
        return new Rank(UUID.randomUUID(), name, null);
    }

    public static Rank customCopy(String name, Rank base) {
        Rank rank = custom(name);
        // Copies only the known permissions, not the template or unknown ids. The copy is custom,
        // so migrate never grants it anything.
        rank.permissions.addAll(base.permissions);
        return rank;
    }

    private static Rank fromSave(UUID id, Optional<String> name, Optional<String> templateId,
                                 List<String> permissionIds) {
        Rank rank = new Rank(id, name.orElse(null),
                templateId.flatMap(DefaultRank::byId).orElse(null));
        for (String pid : permissionIds) {
            // Unknown ids are kept so they are written back on save and so migrate can map legacy
            // v1 keys.
            RankPermission.byId(pid).ifPresentOrElse(rank.permissions::add,
                    () -> rank.unknownPermissions.add(pid));
        }
        return rank;
    }

    private List<String> permissionIdsForSave() {
        List<String> ids = new ArrayList<>(permissions.size() + unknownPermissions.size());
        for (RankPermission p : permissions) ids.add(p.id());
        ids.addAll(unknownPermissions);
        return ids;
    }

    /** Upgrades a rank saved at {@code loadedVersion}. Below v2, legacy catch-all ids are
     * replaced by the permissions they covered and coarse permissions are expanded into their
     * finer splits. For template ranks, every permission introduced after {@code loadedVersion}
     * that the template qualifies for by default is then granted. */
    void migrate(int loadedVersion) {
        if (loadedVersion < 2) {
            // v1 -> v2: reconstruct split permissions from leftover legacy keys and from the
            // current data.
            for (Map.Entry<String, List<RankPermission>> legacy
                 : RankPermission.LEGACY_V1.entrySet()) {
                // A mapped legacy key is removed from the unknown ids, so it is not written back
                // on the next save.
                if (unknownPermissions.remove(legacy.getKey())) permissions.addAll(legacy.getValue());
            }
            for (Map.Entry<RankPermission, List<RankPermission>> expanded
                 : RankPermission.EXPANDED_V2.entrySet()) {
                if (permissions.contains(expanded.getKey())) permissions.addAll(expanded.getValue());
            }
        }
        // Custom ranks keep exactly their saved permissions, apart from the v1 mapping above.
        if (template == null) return;
        for (RankPermission p : RankPermission.values()) {
            // Only permissions newer than the save are granted, so ones revoked at that version
            // stay revoked. For example, a template rank saved at version 4 gains BLOCK_PLAYERS
            // (since 8) but not EDIT_MOTD (since 2).
            if (p.sinceDataVersion() > loadedVersion && p.isDefaultFor(template)) permissions.add(p);
        }
    }

    /** Bitmask of granted permissions, indexed by ordinal. */
    public long permissionMask() {
        long mask = 0L;
        // There are 43 permissions, which fit a 64-bit mask. For example, INVITE plus KICK gives 1
        // | 2 = 3.
        for (RankPermission p : permissions) mask |= p.bit();
        return mask;
    }

    public Optional<String> customName() {
        return Optional.ofNullable(customName);
    }

    public UUID id() {
        return id;
    }

    public Optional<DefaultRank> template() {
        return Optional.ofNullable(template);
    }

    public Component displayName() {
        if (customName != null) return Component.literal(customName);
        // A rank with no saved name and no known template shows its UUID.
        return template != null ? Component.translatable(template.translationKey())
                : Component.literal(id.toString());
    }

    public void rename(String name) {
        this.customName = name;
    }

    public boolean has(RankPermission permission) {
        return permissions.contains(permission);
    }

    public void set(RankPermission permission, boolean granted) {
        if (granted) permissions.add(permission);
        else permissions.remove(permission);
    }

    public Set<RankPermission> permissions() {
        // A read-only view that reflects later set calls; callers must change permissions through
        // set.
        return Collections.unmodifiableSet(permissions);
    }
}
