// Stand-in for Fabric API's ClientCommandRegistrationCallback (fabric-command-api-v2), which no
// registry here serves.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;
import net.fabricmc.fabric.api.event.Event;

/**
 * Fired by the client with the dispatcher that its client commands go into. Minecraft's registry
 * access is not rebuilt, so it is handed on as a plain object.
 */
@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, registryAccess) -> {
        for (ClientCommandRegistrationCallback listener : listeners) {
            listener.register(dispatcher, registryAccess);
        }
    });

    void register(CommandDispatcher dispatcher, Object registryAccess);
}
