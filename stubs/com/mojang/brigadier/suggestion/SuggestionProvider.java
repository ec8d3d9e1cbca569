// Stand-in for Brigadier's SuggestionProvider, which no registry here serves.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.CommandContext;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Offers values for an argument through the builder it is handed.
 */
@FunctionalInterface
public interface SuggestionProvider {
    CompletableFuture<List<String>> getSuggestions(CommandContext context, SuggestionsBuilder builder);
}
