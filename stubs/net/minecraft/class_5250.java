// Stand-in for Minecraft's mutable text (MutableText, intermediary net.minecraft.class_5250).
// Minecraft is a host program and is not rebuilt; this is only what the mod reaches.
package net.minecraft;

/**
 * A literal text; toString gives the string that the chat shows.
 */
public final class class_5250 implements class_2561 {
    private final String string;

    class_5250(String string) {
        this.string = string;
    }

    @Override
    public String toString() {
        return string;
    }
}
