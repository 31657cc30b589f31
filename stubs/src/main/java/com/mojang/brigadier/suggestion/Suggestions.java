// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestions: the completions offered for some input, sorted.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class Suggestions {
    private static final Suggestions EMPTY = new Suggestions(List.of());

    private final List<Suggestion> list;

    public Suggestions(List<Suggestion> list) {
        List<Suggestion> sorted = new ArrayList<>(new LinkedHashSet<>(list));
        sorted.sort(Comparator.comparing((Suggestion s) -> s.getText().toLowerCase()).thenComparing(Suggestion::getText));
        this.list = List.copyOf(sorted);
    }

    public List<Suggestion> getList() { return list; }

    public static CompletableFuture<Suggestions> empty() {
        return CompletableFuture.completedFuture(EMPTY);
    }

    /**
     * The command argument is ignored in this stub, unlike brigadier, which uses it to widen every
     * merged suggestion to one shared range.
     */
    public static Suggestions merge(String command, Collection<Suggestions> all) {
        List<Suggestion> list = new ArrayList<>();
        for (Suggestions s : all) list.addAll(s.list);
        return new Suggestions(list);
    }

    @Override
    public String toString() { return "Suggestions" + list; }
}
