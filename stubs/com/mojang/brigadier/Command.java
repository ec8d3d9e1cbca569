// Stand-in for Brigadier's Command, which no registry here serves.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * What a node runs when the typed line ends on it; the result counts successes.
 */
@FunctionalInterface
public interface Command {
    int run(CommandContext context) throws CommandSyntaxException;
}
