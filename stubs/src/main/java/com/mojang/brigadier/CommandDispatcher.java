// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher: parses input over the node tree, runs the deepest command, and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public RootCommandNode<S> getRoot() { return root; }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /** Parses {@code input} (without a leading slash) and runs the command of the node it ends on. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parse<S> p = parse(root, input, 0, new HashMap<>(), source);
        if (p.error != null) throw p.error;
        if (p.node.getCommand() == null) throw error("Unknown or incomplete command", input, input.length());
        // Redirects, forks and result consumers are not supported: only the command of the one
        // node the parse ended on runs, once; in brigadier a redirect can carry parsing on to
        // another node, and a fork runs the command for many sources.
        return p.node.getCommand().run(new CommandContext<>(source, input, p.args));
    }

    /** Completions for the last, partly typed part of {@code input}. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Brigadier has no overload taking the raw string and source; its getCompletionSuggestions
        // takes ParseResults from parse(...), and its future may complete later, while here the
        // suggestions are worked out before returning.
        return CompletableFuture.completedFuture(suggest(root, input, 0, new HashMap<>(), source));
    }

    private record Parse<S>(CommandNode<S> node, Map<String, Object> args, int cursor, CommandSyntaxException error) {}

    private static CommandSyntaxException error(String message, String input, int at) {
        return new CommandSyntaxException(null, () -> message, input, at);
    }

    /** The children worth trying at {@code start}: a literal naming the next word alone, else the arguments. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, String input, int start, S source) {
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);
        List<CommandNode<S>> out = new ArrayList<>();
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode<S>) {
            out.add(literal);
        } else {
            for (CommandNode<S> c : node.getChildren()) if (c instanceof ArgumentCommandNode<S, ?>) out.add(c);
        }
        out.removeIf(c -> !c.canUse(source));
        return out;
    }

    /** Where the next node's text starts after {@code node} ended at {@code cursor}, or -1 without a separator. */
    private int nextStart(CommandNode<S> node, String input, int cursor) {
        if (node == root) return cursor;
        return cursor < input.length() && input.charAt(cursor) == ' ' ? cursor + 1 : -1;
    }

    private Parse<S> parse(CommandNode<S> node, String input, int cursor, Map<String, Object> args, S source) {
        if (cursor >= input.length() && node != root) return new Parse<>(node, args, cursor, null);
        int start = nextStart(node, input, cursor);
        if (start < 0) {
            return new Parse<>(node, args, cursor, error("Expected whitespace to end one argument, but found trailing data", input, cursor));
        }
        Parse<S> best = null;
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : relevant(node, input, start, source)) {
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            Map<String, Object> childArgs = new HashMap<>(args);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw reader.error("Expected whitespace to end one argument, but found trailing data", reader.getCursor());
                }
                if (child instanceof ArgumentCommandNode<S, ?>) childArgs.put(child.getName(), value);
            } catch (CommandSyntaxException e) {
                if (firstError == null) firstError = e;
                continue;
            }
            Parse<S> p = parse(child, input, reader.getCursor(), childArgs, source);
            if (p.error == null) return p;
            if (best == null || p.cursor > best.cursor) best = p;
        }
        if (best != null) return best;
        if (firstError != null) return new Parse<>(node, args, start, firstError);
        return new Parse<>(node, args, start, error(node == root ? "Unknown command" : "Incorrect argument for command", input, start));
    }

    private Suggestions suggest(CommandNode<S> node, String input, int cursor, Map<String, Object> args, S source) {
        int start = nextStart(node, input, cursor);
        if (start < 0) return new Suggestions(List.of());
        for (CommandNode<S> child : relevant(node, input, start, source)) {
            StringReader reader = new StringReader(input);
            reader.setCursor(start);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() == ' ') {
                    Map<String, Object> childArgs = new HashMap<>(args);
                    if (child instanceof ArgumentCommandNode<S, ?>) childArgs.put(child.getName(), value);
                    return suggest(child, input, reader.getCursor(), childArgs, source);
                }
            } catch (CommandSyntaxException e) {
                // not this child; it may still be offered as a completion below
            }
        }
        CommandContext<S> context = new CommandContext<>(source, input, args);
        List<Suggestions> all = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            try {
                // A RuntimeException from a provider is swallowed here too, while brigadier
                // ignores only CommandSyntaxException and lets other exceptions escape.
                all.add(child.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
            } catch (CommandSyntaxException | RuntimeException e) {
                // a failing provider offers nothing
            }
        }
        return Suggestions.merge(input, all);
    }
}
