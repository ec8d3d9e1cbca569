// Stand-in for Simple Voice Chat's ClientPlayerStateManager, which no registry here serves.
package de.maxhenkel.voicechat.voice.client;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.voice.common.PlayerState;

import java.util.Collection;
import java.util.List;

/**
 * The own microphone and voice chat switches, and the players on the voice chat server.
 */
public final class ClientPlayerStateManager {
    private final List<PlayerState> states;

    ClientPlayerStateManager(Collection<PlayerState> states) {
        this.states = List.copyOf(states);
    }

    public void setMuted(boolean muted) {
        VoicechatClient.CLIENT_CONFIG.muted.set(muted);
    }

    public void setDisabled(boolean disabled) {
        VoicechatClient.CLIENT_CONFIG.disabled.set(disabled);
    }

    /**
     * The stand-in client's own player has no state on the server, so includeSelf adds nothing.
     */
    public List<PlayerState> getPlayerStates(boolean includeSelf) {
        return states;
    }
}
