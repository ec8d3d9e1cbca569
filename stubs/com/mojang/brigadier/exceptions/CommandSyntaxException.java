// Stand-in for Brigadier's CommandSyntaxException, which no registry here serves.
package com.mojang.brigadier.exceptions;

/**
 * A typed line that does not fit the command tree, with where in the line it went wrong.
 */
public final class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, "", 0);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // getMessage is the message alone; Brigadier's adds the position and context when input is
        // set.
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    /**
     * The last ten characters before the error, marked as Minecraft's chat marks them.
     */
    public String getContext() {
        return (cursor > 10 ? "..." : "") + input.substring(Math.max(0, cursor - 10), cursor) + "<--[HERE]";
    }
}
