// Stand-in for Minecraft's client as Fabric Loader starts it. Minecraft is a host program and is
// not rebuilt: this plays only its part in starting client mods and in the chat.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.voice.common.PlayerState;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Joins a server on which the players named on the command line are, then reads chat lines from
 * standard input: a line starting with '/' runs as a command, and a line ending in a Tab prints the
 * suggestions for the text before the Tab.
 */
public final class KnotClient {
    private KnotClient() {
    }

    public static void main(String[] args) throws Exception {
        CommandDispatcher dispatcher = start(List.of(args));
        BufferedReader chat = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = chat.readLine(); line != null; line = chat.readLine()) {
            type(dispatcher, line);
        }
    }

    /**
     * Starts Simple Voice Chat's client with the players, whose UUIDs are those of an offline-mode
     * server, calls the client entrypoint of every fabric.mod.json on the class path and fires the
     * client command registration.
     */
    public static CommandDispatcher start(List<String> players) throws Exception {
        VoicechatClient.initializeClient(players.stream()
                .map(name -> new PlayerState(
                        UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name))
                .toList());
        for (URL manifest : Collections.list(KnotClient.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (Reader reader = new InputStreamReader(manifest.openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("client")) {
                    continue;
                }
                // Only plain class names are read. Fabric Loader also accepts objects naming an
                // adapter, and Class::member references.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
                    ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                            .onInitializeClient();
                }
            }
        }
        CommandDispatcher dispatcher = new CommandDispatcher();
        // Minecraft hands Fabric API a command build context here; this passes null.
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        return dispatcher;
    }

    /**
     * One line typed into the chat. A command's syntax error shows as Minecraft shows it: the
     * message, then the line up to where it went wrong.
     */
    public static void type(CommandDispatcher dispatcher, String line) {
        if (line.endsWith("\t")) {
            String text = line.substring(0, line.length() - 1);
            System.out.println(String.join("  ",
                    dispatcher.getCompletionSuggestions(text.startsWith("/") ? text.substring(1) : text)));
        } else if (line.startsWith("/")) {
            try {
                dispatcher.execute(line.substring(1));
            } catch (CommandSyntaxException exception) {
                System.out.println(exception.getMessage());
                System.out.println(exception.getContext());
            }
        }
    }
}
