// Stand-in for Simple Voice Chat's ChatUtils, which no registry here serves.
package de.maxhenkel.voicechat.voice.client;

import net.minecraft.class_2561;

/**
 * Shows Simple Voice Chat's messages in the chat, which is standard output here.
 */
public final class ChatUtils {
    private ChatUtils() {
    }

    public static void sendModMessage(class_2561 message) {
        System.out.println("[Voice Chat] " + message);
    }

    public static void sendModErrorMessage(String message) {
        System.out.println("[Voice Chat] [error] " + message);
    }
}
