// Stand-in for Simple Voice Chat's ClientManager, which no registry here serves.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.voice.common.PlayerState;

import java.util.Collection;

/**
 * The client's connection to the voice chat server; null player states until it connects.
 */
public final class ClientManager {
    private static ClientPlayerStateManager playerStateManager;

    private ClientManager() {
    }

    /**
     * The server sends the states of its players; their names go into the username cache, saved once.
     */
    public static void connect(Collection<PlayerState> players) {
        for (PlayerState player : players) {
            VoicechatClient.USERNAME_CACHE.updateUsername(player.getUuid(), player.getName());
        }
        VoicechatClient.USERNAME_CACHE.save();
        playerStateManager = new ClientPlayerStateManager(players);
    }

    public static ClientPlayerStateManager getPlayerStateManager() {
        return playerStateManager;
    }
}
