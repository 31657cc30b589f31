// Stand-in for the host's net.neoforged.neoforge.common.util.TriState: default or deny.
package net.neoforged.neoforge.common.util;

public enum TriState {
    DEFAULT,
    /**
     * NeoForge's TriState also has TRUE and isTrue; this stub has neither.
     */
    FALSE;

    public boolean isDefault() {
        return this == DEFAULT;
    }

    public boolean isFalse() {
        return this == FALSE;
    }
}
