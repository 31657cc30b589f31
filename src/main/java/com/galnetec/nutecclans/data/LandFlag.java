/*
 * Defines per-land toggles that are stored together in one int, where each flag owns the bit at
 * its ordinal. toIds and fromIds convert between that mask and lowercase names, and defaults
 * builds the mask of flags marked on by default.
 */
package com.galnetec.nutecclans.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Land toggles, stored as a bitmask indexed by ordinal. */
public enum LandFlag {
    /**
     * Ordinals set the bit positions, so reordering or inserting flags changes the meaning of
     * stored masks. With twelve flags, the highest bit used is 1 << 11 = 2048.
     */
    PUBLIC_NATURAL(false),
    PUBLIC_HARVEST(false),
    PUBLIC_PLACE(false),
    PUBLIC_DOORS(false),
    NO_MOB_SPAWN(false),
    ALLOW_EXPLOSIONS(false),
    ALLOW_FIRE(false),
    ALLOW_FLUIDS(false),
    ALLOW_PISTONS(false),
    ALLOW_MOB_GRIEFING(false),
    PUBLIC_PICKUP(false),
    KEEP_OUT(false);

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public String translationKey() {
        return "nutecclans.land." + id();
    }

    public int bit() {
        return 1 << ordinal();
    }

    public boolean in(int flags) {
        return (flags & bit()) != 0;
    }

    private final boolean defaultOn;

    LandFlag(boolean defaultOn) {
        this.defaultOn = defaultOn;
    }

    /** Bitmask of the flags that are on by default. */
    public static int defaults() {
        int bits = 0;
        // Every flag is constructed with false, so this currently returns 0.
        for (LandFlag f : values()) if (f.defaultOn) bits |= f.bit();
        return bits;
    }

    public static LandFlag byId(String id) {
        for (LandFlag f : values()) if (f.id().equals(id)) return f;
        return null;
    }

    /** Ordinal-safe lookup; null when out of range. */
    public static LandFlag byOrdinal(int ordinal) {
        LandFlag[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    public static List<String> toIds(int bits) {
        List<String> out = new ArrayList<>();
        // Lists ids in declaration order, whatever order the bits were set in; bits beyond the
        // last flag are ignored.
        for (LandFlag f : values()) if (f.in(bits)) out.add(f.id());
        return out;
    }

    public static int fromIds(List<String> ids) {
        int bits = 0;
        for (String id : ids) {
            LandFlag f = byId(id);
            // Unknown ids are skipped rather than rejected, and a duplicate id just sets the same
            // bit again.
            if (f != null) bits |= f.bit();
        }
        return bits;
    }
}
