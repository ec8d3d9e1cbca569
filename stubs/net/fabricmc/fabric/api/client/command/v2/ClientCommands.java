// Stand-in for Fabric API's ClientCommands (fabric-command-api-v2), which no registry here serves.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/**
 * Builders for the nodes of client commands.
 */
public final class ClientCommands {
    private ClientCommands() {
    }

    public static LiteralArgumentBuilder literal(String name) {
        return new LiteralArgumentBuilder(name);
    }

    public static <T> RequiredArgumentBuilder argument(String name, ArgumentType<T> type) {
        return new RequiredArgumentBuilder(name, type);
    }
}
