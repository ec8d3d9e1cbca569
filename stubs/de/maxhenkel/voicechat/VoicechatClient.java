// Stand-in for Simple Voice Chat's VoicechatClient, which no registry here serves.
package de.maxhenkel.voicechat;

import de.maxhenkel.voicechat.config.ClientConfig;
import de.maxhenkel.voicechat.config.PlayerVolumeConfig;
import de.maxhenkel.voicechat.profile.UsernameCache;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.common.PlayerState;
import net.fabricmc.loader.api.FabricLoader;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Simple Voice Chat's client side. Its configs stay null until initializeClient runs.
 */
public final class VoicechatClient {
    public static ClientConfig CLIENT_CONFIG;
    public static PlayerVolumeConfig PLAYER_VOLUME_CONFIG;
    public static UsernameCache USERNAME_CACHE;

    private VoicechatClient() {
    }

    /**
     * Reads the configs from config/voicechat and joins the voice chat server, on which the given
     * players are.
     */
    public static void initializeClient(Collection<PlayerState> players) {
        Path folder = FabricLoader.getInstance().getConfigDir().resolve("voicechat");
        CLIENT_CONFIG = new ClientConfig();
        PLAYER_VOLUME_CONFIG = new PlayerVolumeConfig(folder.resolve("voicechat-volumes.properties"));
        USERNAME_CACHE = new UsernameCache(folder.resolve("username-cache.properties"));
        ClientManager.connect(players);
    }
}
