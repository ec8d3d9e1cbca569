// Stand-in for Brigadier's CommandDispatcher, which no registry here serves.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the registered command trees, runs a typed line against them and lists suggestions for a
 * partly typed one. A line is read one space-separated word per node, which is all that literals
 * and the word and double arguments take. Brigadier's command source is left out: no command here
 * reads it.
 */
public final class CommandDispatcher {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";

    private final List<ArgumentBuilder> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder command) {
        roots.add(command);
    }

    public int execute(String input) throws CommandSyntaxException {
        CommandContext context = new CommandContext();
        ArgumentBuilder node = walk(input, context);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException(UNKNOWN, input, input.length());
        }
        return node.getCommand().run(context);
    }

    /**
     * Suggests completions for the last word of the input, under the node that the words before
     * it lead to. A line that leads nowhere has no suggestions.
     */
    public List<String> getCompletionSuggestions(String input) {
        int start = input.lastIndexOf(' ') + 1;
        CommandContext context = new CommandContext();
        List<ArgumentBuilder> candidates;
        try {
            candidates = start == 0 ? roots : walk(input.substring(0, start - 1), context).getArguments();
        } catch (CommandSyntaxException exception) {
            return List.of();
        }
        List<String> suggestions = new ArrayList<>();
        for (ArgumentBuilder candidate : candidates) {
            suggestions.addAll(candidate.listSuggestions(context, new SuggestionsBuilder(input, start)).join());
        }
        return suggestions;
    }

    /**
     * Follows the words of the line down the trees and returns the node of the last word.
     */
    private ArgumentBuilder walk(String line, CommandContext context) throws CommandSyntaxException {
        ArgumentBuilder node = null;
        int cursor = 0;
        for (String word : line.split(" ", -1)) {
            node = child(node == null ? roots : node.getArguments(), word, context, line, cursor);
            cursor += word.length() + 1;
        }
        return node;
    }

    /**
     * The first candidate that takes the word. When none does, an argument's own error wins over
     * the general one, as it tells what was wrong with the word.
     */
    private static ArgumentBuilder child(List<ArgumentBuilder> candidates, String word, CommandContext context,
            String input, int cursor) throws CommandSyntaxException {
        String failure = UNKNOWN;
        // Takes the first candidate in registration order, so an argument added before a literal
        // swallows its word. Brigadier tries a matching literal first.
        for (ArgumentBuilder candidate : candidates) {
            try {
                if (candidate.parse(word, context)) {
                    return candidate;
                }
            } catch (CommandSyntaxException exception) {
                failure = exception.getMessage();
            }
        }
        throw new CommandSyntaxException(failure, input, cursor);
    }
}
