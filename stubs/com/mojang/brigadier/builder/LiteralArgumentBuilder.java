// Stand-in for Brigadier's LiteralArgumentBuilder, which no registry here serves.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * A fixed word, matched exactly and suggested to whatever its start was typed in any case.
 */
public final class LiteralArgumentBuilder extends ArgumentBuilder {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    @Override
    public boolean parse(String word, CommandContext context) {
        return literal.equals(word);
    }

    @Override
    public CompletableFuture<List<String>> listSuggestions(CommandContext context, SuggestionsBuilder builder) {
        if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
            builder.suggest(literal);
        }
        return builder.buildFuture();
    }
}
