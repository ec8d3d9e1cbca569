// Stand-in for Brigadier's CommandContext, which no registry here serves.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments parsed from the typed line, by name.
 */
public final class CommandContext {
    private final Map<String, Object> arguments = new HashMap<>();

    public void withArgument(String name, Object value) {
        arguments.put(name, value);
    }

    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) {
            throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        }
        // A value of another type throws ClassCastException here; Brigadier throws
        // IllegalArgumentException.
        return type.cast(value);
    }
}
