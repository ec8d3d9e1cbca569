// Stand-in for Simple Voice Chat's PlayerState, which no registry here serves.
package de.maxhenkel.voicechat.voice.common;

import java.util.UUID;

/**
 * A player on the voice chat server.
 */
public final class PlayerState {
    private final UUID uuid;
    private final String name;

    public PlayerState(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }
}
