package com.galnetec.nutecclans.data;

import net.minecraft.network.chat.Component;

/**
 * A refused group-management action. Carries a player-facing {@link Component} reason;
 * no stack trace.
 */
public final class ClanActionException extends Exception {
    private final Component reason;

    public ClanActionException(Component reason) {
        // Null cause, no suppression and no writable stack trace. The message is the plain text of
        // the reason.
        super(reason.getString(), null, false, false);
        this.reason = reason;
    }

    public Component reason() {
        return reason;
    }
}
