/*
 * Lists the actions one member can take on another, each with a one-bit flag so a set of allowed
 * actions fits in one int mask.
 */
package com.galnetec.nutecclans.data;

/** What one member can do to another; the ordinal travels in the GUI's Member payload. */
public enum MemberAction {
    KICK,
    PROMOTE,
    DEMOTE,
    TRANSFER;

    public int bit() {
        // KICK is 1, PROMOTE 2, DEMOTE 4 and TRANSFER 8, so reordering the constants changes every
        // mask already built.
        return 1 << ordinal();
    }

    public boolean in(int mask) {
        // For example, the mask 5 holds KICK and DEMOTE.
        return (mask & bit()) != 0;
    }

    /** Ordinal-safe lookup; null when out of range. */
    public static MemberAction byOrdinal(int ordinal) {
        MemberAction[] values = values();
        // An ordinal of -1 or 4 gives null rather than throwing.
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }
}
