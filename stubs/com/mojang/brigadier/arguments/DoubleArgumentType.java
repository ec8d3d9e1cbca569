// Stand-in for Brigadier's DoubleArgumentType, which no registry here serves.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * A decimal number within bounds. Only digits, '.' and '-' make a number, so words such as NaN or
 * Infinity are refused like any other non-number.
 */
public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(double min, double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(CommandContext context, String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(String word) throws CommandSyntaxException {
        double value;
        try {
            if (!word.matches("[0-9.-]+")) {
                throw new NumberFormatException(word);
            }
            value = Double.parseDouble(word);
        } catch (NumberFormatException exception) {
            throw new CommandSyntaxException(word.isEmpty() ? "Expected double" : "Invalid double '" + word + "'");
        }
        if (value < minimum) {
            throw new CommandSyntaxException("Double must not be less than " + minimum + ", found " + value);
        }
        if (value > maximum) {
            throw new CommandSyntaxException("Double must not be more than " + maximum + ", found " + value);
        }
        return value;
    }
}
