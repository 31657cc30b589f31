// Stand-in for the host's com.mojang.brigadier.Message: a message text.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
