// Stand-in for the host's com.mojang.brigadier.Command: what a command node runs.
package com.mojang.brigadier;

@FunctionalInterface
public interface Command<S> {
    int run(com.mojang.brigadier.context.CommandContext<S> context) throws com.mojang.brigadier.exceptions.CommandSyntaxException;
}
