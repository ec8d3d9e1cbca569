// Stand-in for Brigadier's ArgumentType, which no registry here serves.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Reads an argument's value from its word of the typed line.
 */
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
