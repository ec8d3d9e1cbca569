// Stand-in for Brigadier's SuggestionsBuilder, which no registry here serves.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Collects the suggestions for the word that starts at start in the typed input.
 */
public final class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> suggestions = new ArrayList<>();

    public SuggestionsBuilder(String input, int start) {
        this.input = input;
        this.start = start;
    }

    public String getRemaining() {
        return input.substring(start);
    }

    public SuggestionsBuilder suggest(String text) {
        // Keeps a text equal to the typed remainder; Brigadier's skips it.
        suggestions.add(text);
        return this;
    }

    public CompletableFuture<List<String>> buildFuture() {
        return CompletableFuture.completedFuture(List.copyOf(suggestions));
    }
}
