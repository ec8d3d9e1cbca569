// Stand-in for Minecraft's text class (Text, intermediary net.minecraft.class_2561). Minecraft is a
// host program and is not rebuilt; this is only what the mod reaches.
package net.minecraft;

/**
 * A chat text.
 */
public interface class_2561 {
    /**
     * Text.literal: a text that shows the given string as it is.
     */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
