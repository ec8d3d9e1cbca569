// Stand-in for Simple Voice Chat's client config, which no registry here serves.
package de.maxhenkel.voicechat.config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * The microphone mute and the voice chat switch. They are kept for the running client only.
 */
public final class ClientConfig {
    public final AtomicReference<Boolean> muted = new AtomicReference<>(false);
    public final AtomicReference<Boolean> disabled = new AtomicReference<>(false);
}
