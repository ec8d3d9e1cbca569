// Stand-in for Brigadier's RequiredArgumentBuilder, which no registry here serves.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A named argument read by its type, with the suggestions of its provider.
 */
public final class RequiredArgumentBuilder extends ArgumentBuilder {
    private final String name;
    private final ArgumentType<?> type;
    private SuggestionProvider suggestionsProvider;

    public RequiredArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public RequiredArgumentBuilder suggests(SuggestionProvider provider) {
        suggestionsProvider = provider;
        return this;
    }

    @Override
    public boolean parse(String word, CommandContext context) throws CommandSyntaxException {
        context.withArgument(name, type.parse(word));
        return true;
    }

    @Override
    public CompletableFuture<List<String>> listSuggestions(CommandContext context, SuggestionsBuilder builder) {
        // With no provider this stub suggests nothing. Brigadier instead asks the argument type,
        // which for the word and double types also gives nothing.
        return suggestionsProvider == null
                ? builder.buildFuture()
                : suggestionsProvider.getSuggestions(context, builder);
    }
}
