// Stand-in for Brigadier's ArgumentBuilder, which no registry here serves.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * A node of a command tree. The stand-in dispatcher walks the builders themselves, so there is no
 * separate built node.
 */
public abstract class ArgumentBuilder {
    private final List<ArgumentBuilder> arguments = new ArrayList<>();
    private Command command;

    public ArgumentBuilder then(ArgumentBuilder argument) {
        // Appends even a same-named node, whereas Brigadier merges children of the same name.
        arguments.add(argument);
        return this;
    }

    public ArgumentBuilder executes(Command command) {
        this.command = command;
        return this;
    }

    public List<ArgumentBuilder> getArguments() {
        return arguments;
    }

    public Command getCommand() {
        return command;
    }

    /**
     * Whether the word belongs to this node; an argument puts its value into the context.
     */
    public abstract boolean parse(String word, CommandContext context) throws CommandSyntaxException;

    public abstract CompletableFuture<List<String>> listSuggestions(CommandContext context,
            SuggestionsBuilder builder);
}
