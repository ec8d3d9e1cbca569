/*
 * Adds client-side /svc chat commands that drive Simple Voice Chat: toggling the microphone mute,
 * toggling deafen, muting or setting the volume of one player, and listing muted players. Fabric's
 * command callback and the Brigadier builders are reached only through reflection. Proxy objects
 * implement the callback, command and suggestion interfaces, and invokeStatic or invokeCompatible
 * pick a matching public method at runtime. Per-player volumes live in the voice chat's
 * PlayerVolumeConfig, while MUTE_HISTORY keeps each muted player's volume from before the mute, so
 * an unmute can restore it. The history is loaded once at client start and rewritten to a small
 * text file after every change; onInitializeClient must set muteHistoryPath first, because loads
 * and saves do nothing while it is null.
 */
package com.openai.voicechatcommands;

import de.maxhenkel.voicechat.VoicechatClient;
import de.maxhenkel.voicechat.config.PlayerVolumeConfig;
import de.maxhenkel.voicechat.profile.UsernameCache;
import de.maxhenkel.voicechat.voice.client.ChatUtils;
import de.maxhenkel.voicechat.voice.client.ClientManager;
import de.maxhenkel.voicechat.voice.client.ClientPlayerStateManager;
import de.maxhenkel.voicechat.voice.common.PlayerState;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.fabricmc.api.ClientModInitializer;

/**
 * Holds only static state; the instance exists as Fabric's client entrypoint, and every command
 * runs through the static methods below.
 */
public final class VoiceChatCommandsClient implements ClientModInitializer {
    private static final String MOD_NAME = "Voice Chat Commands";
    /**
     * Volumes at or below this multiplier count as muted, so a stored value such as 1e-9 is
     * treated like zero rather than as audible.
     */
    private static final double MUTED_EPSILON = 1.0E-6D;
    /**
     * Upper bound for /svc volume, in percent; setPlayerVolume divides by 100, so 400 becomes a
     * multiplier of 4.0.
     */
    private static final double MAX_PERCENTAGE = 400.0D;
    /**
     * Skipped when reading keys from the volume config and rejected when typed as a UUID.
     */
    private static final UUID NIL_UUID = new UUID(0L, 0L);

    /**
     * Names are looked up as strings, so Fabric's command API and Brigadier are linked only at
     * runtime; a missing class surfaces as ClassNotFoundException inside the callers' try blocks.
     */
    private static final String CALLBACK_CLASS =
            "net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback";
    private static final String COMMAND_MANAGER_CLASS =
            "net.fabricmc.fabric.api.client.command.v2.ClientCommands";
    private static final String BRIGADIER_COMMAND_CLASS = "com.mojang.brigadier.Command";
    private static final String SUGGESTION_PROVIDER_CLASS =
            "com.mojang.brigadier.suggestion.SuggestionProvider";
    private static final String STRING_ARGUMENT_CLASS =
            "com.mojang.brigadier.arguments.StringArgumentType";
    private static final String DOUBLE_ARGUMENT_CLASS =
            "com.mojang.brigadier.arguments.DoubleArgumentType";
    /**
     * Names in Fabric's intermediary namespace; sendMessage maps them to runtime names through the
     * loader's mapping resolver and falls back to these strings if mapping fails.
     */
    private static final String INTERMEDIARY_TEXT_CLASS = "net.minecraft.class_2561";
    private static final String INTERMEDIARY_LITERAL_METHOD = "method_43470";
    private static final String INTERMEDIARY_LITERAL_DESCRIPTOR =
            "(Ljava/lang/String;)Lnet/minecraft/class_5250;";

    /**
     * Keyed by player UUID; each value holds the multiplier to restore on unmute and a name used
     * for lookup and suggestions. It is a concurrent map because suggestion, command and save code
     * all read or change it. mutedTargets drops entries whose player is no longer at zero in the
     * config.
     */
    private static final Map<UUID, MuteRecord> MUTE_HISTORY = new ConcurrentHashMap<>();
    /**
     * DecimalFormat is not thread-safe, so formatPercentage locks on it; ROOT symbols keep a dot
     * as the decimal separator, e.g. 37.5 formats as 37.5 and 100.0 as 100.
     */
    private static final DecimalFormat PERCENT_FORMAT =
            new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT));

    /**
     * Null until onInitializeClient runs; loadMuteHistory and saveMuteHistory both return early
     * while it is null.
     */
    private static volatile Path muteHistoryPath;

    @Override
    public void onInitializeClient() {
        // The path is set before loading, because loadMuteHistory reads it from this field.
        muteHistoryPath = resolveConfigDirectory().resolve("voicechatcommands-muted.properties");
        loadMuteHistory();

        // A registration failure is logged rather than thrown, so client start continues without
        // the commands.
        try {
            registerCommandCallback();
            log("Registered /svc client commands");
        } catch (Throwable throwable) {
            logError("Failed to register /svc commands", throwable);
        }
    }

    /**
     * Registers with Fabric's client command registration callback through reflection and a proxy.
     */
    private static void registerCommandCallback() throws ReflectiveOperationException {
        Class<?> callbackType = Class.forName(CALLBACK_CLASS);
        // EVENT is a static field, hence get(null).
        Object event = callbackType.getField("EVENT").get(null);
        // Any proxied call named register with at least one argument passes its first argument,
        // the dispatcher, to registerCommands; every other non-Object call returns null.
        Object callback = Proxy.newProxyInstance(
                callbackType.getClassLoader(),
                new Class<?>[]{callbackType},
                (proxy, method, args) -> {
                    if (isObjectMethod(method)) {
                        return handleObjectMethod(proxy, method, args, "VoiceChatCommands registration callback");
                    }
                    if ("register".equals(method.getName()) && args != null && args.length >= 1) {
                        registerCommands(args[0]);
                    }
                    return null;
                }
        );
        // Adds the proxy as a listener through the event's register method, chosen by argument
        // type.
        invokeCompatible(event, "register", callback);
    }

    /**
     * Builds the tree svc with the children mutelist, mute [player], volume <player> <percentage>
     * and deafen, attaching a proxy Command to each node that may end a command. The whole build
     * runs in one try and the root is registered last, so an exception at any step logs and
     * registers nothing.
     */
    private static void registerCommands(Object dispatcher) {
        try {
            Object root = literal("svc");

            // Bare /svc prints the help text.
            executes(root, context -> showHelp());

            Object muteList = literal("mutelist");
            executes(muteList, context -> listMutedPlayers());
            then(root, muteList);

            Object mute = literal("mute");
            executes(mute, context -> toggleMicrophoneMute());

            // A single-word argument, so names containing spaces cannot be typed; suggestions are
            // recomputed by allTargetSuggestions on each request.
            Object mutePlayer = playerArgument("player", VoiceChatCommandsClient::allTargetSuggestions);
            executes(
                    mutePlayer,
                    context -> toggleMutePlayer(getStringArgument(context, "player"))
            );
            then(mute, mutePlayer);
            then(root, mute);

            Object volume = literal("volume");
            Object volumePlayer = playerArgument("player", VoiceChatCommandsClient::allTargetSuggestions);
            // Brigadier's doubleArg(min, max) rejects values outside 0 to 400 while parsing;
            // setPlayerVolume checks the range again.
            Object percentageType = invokeStatic(
                    Class.forName(DOUBLE_ARGUMENT_CLASS),
                    "doubleArg",
                    0.0D,
                    MAX_PERCENTAGE
            );
            Object percentage = argument("percentage", percentageType);
            // Fixed values, filtered by the typed prefix in the same way as the player names.
            suggestions(percentage, () -> List.of("0", "25", "50", "75", "100", "150", "200", "300", "400"));
            executes(
                    percentage,
                    context -> setPlayerVolume(
                            getStringArgument(context, "player"),
                            getDoubleArgument(context, "percentage")
                    )
            );
            // Only the percentage node has executes, so /svc volume <player> without a value is
            // not a runnable command.
            then(volumePlayer, percentage);
            then(volume, volumePlayer);
            then(root, volume);

            Object deafen = literal("deafen");
            executes(deafen, context -> toggleDeafen());
            then(root, deafen);

            // Hands the root literal builder to the dispatcher's register method.
            invokeCompatible(dispatcher, "register", root);
        } catch (Throwable throwable) {
            logError("Failed to construct /svc command tree", throwable);
        }
    }

    /**
     * Static factories on ClientCommands; the returned builders are then used with then, executes
     * and suggests.
     */
    private static Object literal(String name) throws ReflectiveOperationException {
        return invokeStatic(Class.forName(COMMAND_MANAGER_CLASS), "literal", name);
    }

    private static Object argument(String name, Object argumentType) throws ReflectiveOperationException {
        return invokeStatic(Class.forName(COMMAND_MANAGER_CLASS), "argument", name, argumentType);
    }

    /**
     * Combines a word-type argument with a prefix-filtered suggestion provider.
     */
    private static Object playerArgument(String name, Supplier<List<String>> suggestionSupplier)
            throws ReflectiveOperationException {
        Object wordType = invokeStatic(Class.forName(STRING_ARGUMENT_CLASS), "word");
        Object argument = argument(name, wordType);
        suggestions(argument, suggestionSupplier);
        return argument;
    }

    /**
     * The then overload is resolved by the child's runtime type.
     */
    private static void then(Object parent, Object child) throws ReflectiveOperationException {
        invokeCompatible(parent, "then", child);
    }

    /**
     * Wraps action in a Proxy implementing Brigadier's Command interface and attaches it to the
     * builder; commandInvocationHandler does the dispatch.
     */
    private static void executes(Object builder, CommandAction action)
            throws ReflectiveOperationException {
        Class<?> commandType = Class.forName(BRIGADIER_COMMAND_CLASS);
        Object command = Proxy.newProxyInstance(
                commandType.getClassLoader(),
                new Class<?>[]{commandType},
                commandInvocationHandler(action)
        );
        invokeCompatible(builder, "executes", command);
    }

    private static InvocationHandler commandInvocationHandler(CommandAction action) {
        return (proxy, method, args) -> {
            if (isObjectMethod(method)) {
                return handleObjectMethod(proxy, method, args, "VoiceChatCommands command");
            }
            // Anything other than run(context) returns 0, the same value as a failed command.
            if (!"run".equals(method.getName()) || args == null || args.length != 1) {
                return 0;
            }
            // An exception from the action is reported in chat and logged, and 0 is returned
            // instead of rethrowing, so the command ends with a failure result.
            try {
                return action.run(args[0]);
            } catch (Throwable throwable) {
                sendError("Command failed: " + readableMessage(throwable));
                logError("Command execution failed", throwable);
                return 0;
            }
        };
    }

    /**
     * The provider ignores args[0], the context, and uses args[1], the suggestions builder, for
     * both the typed text and the results.
     */
    private static void suggestions(Object builder, Supplier<List<String>> suggestionSupplier)
            throws ReflectiveOperationException {
        Class<?> providerType = Class.forName(SUGGESTION_PROVIDER_CLASS);
        Object provider = Proxy.newProxyInstance(
                providerType.getClassLoader(),
                new Class<?>[]{providerType},
                (proxy, method, args) -> {
                    if (isObjectMethod(method)) {
                        return handleObjectMethod(proxy, method, args, "VoiceChatCommands suggestions");
                    }
                    if (!"getSuggestions".equals(method.getName())
                            || args == null
                            || args.length < 2) {
                        return null;
                    }

                    Object suggestionsBuilder = args[1];
                    try {
                        // The remaining text and each candidate are lowercased, so typing "st"
                        // matches both "Steve" and "STAN"; an empty remainder suggests every
                        // candidate, and a null one becomes empty through Objects.toString.
                        String remaining = Objects.toString(
                                invokeCompatible(suggestionsBuilder, "getRemaining"),
                                ""
                        ).toLowerCase(Locale.ROOT);
                        for (String suggestion : suggestionSupplier.get()) {
                            if (remaining.isEmpty()
                                    || suggestion.toLowerCase(Locale.ROOT).startsWith(remaining)) {
                                invokeCompatible(suggestionsBuilder, "suggest", suggestion);
                            }
                        }
                    } catch (Throwable throwable) {
                        logError("Failed to create command suggestions", throwable);
                    }
                    // buildFuture runs even after a failure, so the provider still returns the
                    // builder's future with whatever was added before the exception.
                    return invokeCompatible(suggestionsBuilder, "buildFuture");
                }
        );
        invokeCompatible(builder, "suggests", provider);
    }

    private static String getStringArgument(Object context, String name)
            throws ReflectiveOperationException {
        // StringArgumentType.getString reads the parsed value from the context by argument name.
        return (String) invokeStatic(
                Class.forName(STRING_ARGUMENT_CLASS),
                "getString",
                context,
                name
        );
    }

    private static double getDoubleArgument(Object context, String name)
            throws ReflectiveOperationException {
        Object value = invokeStatic(
                Class.forName(DOUBLE_ARGUMENT_CLASS),
                "getDouble",
                context,
                name
        );
        // The value comes back boxed from reflection, so it is unboxed through Number.
        return ((Number) value).doubleValue();
    }

    private static int showHelp() {
        sendMessage(
                "Commands: /svc mute (toggle mic mute), /svc mute <player> (toggle player mute), "
                        + "/svc mutelist, /svc volume <player> <0-400>, /svc deafen"
        );
        // Returns 1 for success, like the other command actions; failures return 0.
        return 1;
    }

    /**
     * Chooses by the player's current config volume: at or below MUTED_EPSILON it unmutes and
     * restores, otherwise it mutes and records that volume. For example, a player at 0.75 is muted
     * with 0.75 stored, and running the command again restores 0.75.
     */
    private static int toggleMutePlayer(String playerInput) {
        if (!voiceChatReady()) {
            return 0;
        }
        Target target = resolveTarget(playerInput);
        if (target == null) {
            sendError("Player '" + playerInput + "' was not found. Join the same server first or use a known UUID.");
            return 0;
        }
        double currentVolume = currentVolumeOf(target);
        if (currentVolume <= MUTED_EPSILON) {
            return unmuteDirect(target);
        } else {
            return muteDirect(target, currentVolume);
        }
    }

    private static double currentVolumeOf(Target target) {
        return VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(target.uuid());
    }

    private static int muteDirect(Target target, double currentVolume) {
        // The restore value is recorded and saved before the volume is set to zero; a non-finite
        // or near-zero current volume is stored as 1.0 by sanitizeRestoreVolume.
        MUTE_HISTORY.put(target.uuid(), new MuteRecord(sanitizeRestoreVolume(currentVolume), target.name()));
        saveMuteHistory();
        setVoiceChatVolume(target, 0.0D);
        sendMessage("Muted " + target.name() + ".");
        return 1;
    }

    private static int unmuteDirect(Target target) {
        // Without a history entry the volume returns to 1.0; the message shows the multiplier as a
        // percentage, e.g. 0.5 prints as 50%.
        MuteRecord previous = MUTE_HISTORY.remove(target.uuid());
        double restoredVolume = previous == null ? 1.0D : sanitizeRestoreVolume(previous.previousVolume());
        saveMuteHistory();
        setVoiceChatVolume(target, restoredVolume);
        sendMessage("Unmuted " + target.name() + " and restored volume to " + formatPercentage(restoredVolume * 100.0D) + "%.");
        return 1;
    }

    /**
     * Takes the muted set from the config volumes, not from MUTE_HISTORY, so players set to zero
     * without this command are listed too.
     */
    private static int listMutedPlayers() {
        if (!voiceChatReady()) {
            return 0;
        }

        List<Target> muted = mutedTargets();
        if (muted.isEmpty()) {
            sendMessage("No players are muted.");
            return 1;
        }

        sendMessage("Muted players (" + muted.size() + "):");
        List<String> names = muted.stream().map(Target::name).toList();
        // Sends eight names per chat line, e.g. 19 names give lines of 8, 8 and 3.
        for (int index = 0; index < names.size(); index += 8) {
            int end = Math.min(index + 8, names.size());
            sendMessage(String.join(", ", names.subList(index, end)));
        }
        return 1;
    }

    private static int setPlayerVolume(String playerInput, double percentage) {
        if (!voiceChatReady()) {
            return 0;
        }
        // Repeats the argument type's bounds and also rejects NaN and infinities.
        if (!Double.isFinite(percentage) || percentage < 0.0D || percentage > MAX_PERCENTAGE) {
            sendError("Percentage must be between 0 and 400.");
            return 0;
        }

        Target target = resolveTarget(playerInput);
        if (target == null) {
            sendError("Player '" + playerInput + "' was not found. Join the same server first or use a known UUID.");
            return 0;
        }

        // Setting 0% is treated as a mute, so the previous volume is kept for a later restore. A
        // player who is already muted keeps the volume saved by the earlier mute.
        if (percentage <= MUTED_EPSILON) {
            double currentVolume = currentVolumeOf(target);
            MuteRecord previous = MUTE_HISTORY.get(target.uuid());
            // When the player is at zero and has no history entry, muteDirect receives 0 and
            // stores 1.0 as the restore value.
            if (currentVolume <= MUTED_EPSILON && previous != null) {
                currentVolume = previous.previousVolume();
            }
            return muteDirect(target, currentVolume);
        }

        // Any non-zero volume drops the mute entry, e.g. 150 removes it and stores a multiplier of
        // 1.5.
        MUTE_HISTORY.remove(target.uuid());
        saveMuteHistory();
        setVoiceChatVolume(target, percentage / 100.0D);
        sendMessage("Set " + target.name() + " to " + formatPercentage(percentage) + "%.");
        return 1;
    }

    private static int toggleDeafen() {
        if (!voiceChatReady()) {
            return 0;
        }
        ClientPlayerStateManager stateManager = ClientManager.getPlayerStateManager();
        // Boolean.TRUE.equals treats a null config value as false; the flag is read from the
        // client config and the new value goes through the state manager.
        boolean currentlyDisabled = Boolean.TRUE.equals(VoicechatClient.CLIENT_CONFIG.disabled.get());
        boolean disabled = !currentlyDisabled;
        stateManager.setDisabled(disabled);
        sendMessage(disabled
                ? "Deafened: incoming and outgoing voice chat are disabled."
                : "Undeafened: voice chat is enabled.");
        return 1;
    }

    private static int toggleMicrophoneMute() {
        if (!voiceChatReady()) {
            return 0;
        }
        ClientPlayerStateManager stateManager = ClientManager.getPlayerStateManager();
        // Same read-then-flip pattern as toggleDeafen, applied to the muted flag.
        boolean currentlyMuted = Boolean.TRUE.equals(VoicechatClient.CLIENT_CONFIG.muted.get());
        boolean muted = !currentlyMuted;
        stateManager.setMuted(muted);
        sendMessage(muted ? "Microphone muted." : "Microphone unmuted.");
        return 1;
    }

    private static void setVoiceChatVolume(Target target, double multiplier) {
        PlayerVolumeConfig config = VoicechatClient.PLAYER_VOLUME_CONFIG;
        // Each change is saved to the volume config straight away; the third argument is a
        // description stored with the entry.
        config.setVolume(target.uuid(), multiplier, "Volume of " + target.name());
        config.save();
    }

    private static boolean voiceChatReady() {
        // The commands use all three of these handles; when one is null the user gets an error and
        // the caller returns 0.
        if (VoicechatClient.CLIENT_CONFIG == null
                || VoicechatClient.PLAYER_VOLUME_CONFIG == null
                || ClientManager.getPlayerStateManager() == null) {
            sendError("Simple Voice Chat is not initialized yet.");
            return false;
        }
        return true;
    }

    /**
     * Tries its sources in order, matching names without regard to case: players known to the
     * state manager, names in MUTE_HISTORY, cached usernames for UUIDs in the volume config, and
     * finally the input parsed as a UUID. The first match wins, so a listed player shadows an
     * older history entry with the same name. Null or blank input, the all-zero UUID and text that
     * is not a UUID yield null.
     */
    private static Target resolveTarget(String input) {
        String query = input == null ? "" : input.trim();
        if (query.isEmpty()) {
            return null;
        }

        for (PlayerState state : playerStates()) {
            if (state.getName().equalsIgnoreCase(query)) {
                return new Target(state.getUuid(), state.getName());
            }
        }

        for (Map.Entry<UUID, MuteRecord> entry : MUTE_HISTORY.entrySet()) {
            if (entry.getValue().name().equalsIgnoreCase(query)) {
                return new Target(entry.getKey(), entry.getValue().name());
            }
        }

        PlayerVolumeConfig volumeConfig = VoicechatClient.PLAYER_VOLUME_CONFIG;
        if (volumeConfig != null) {
            // Loops over a copy of the keys, so changes to the config's map during the loop do not
            // disturb it.
            for (UUID uuid : new ArrayList<>(volumeConfig.getVolumes().keySet())) {
                if (NIL_UUID.equals(uuid)) {
                    continue;
                }
                String name = cachedName(uuid);
                if (name != null && name.equalsIgnoreCase(query)) {
                    return new Target(uuid, name);
                }
            }
        }

        try {
            UUID uuid = UUID.fromString(query);
            if (NIL_UUID.equals(uuid)) {
                return null;
            }
            // A typed UUID is accepted even when no source knows it; displayName then finds a name
            // or falls back to the UUID text.
            return new Target(uuid, displayName(uuid, null));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Returns a copy, or an empty list when the manager is missing or throws, so callers can loop
     * without extra checks.
     */
    private static List<PlayerState> playerStates() {
        try {
            ClientPlayerStateManager manager = ClientManager.getPlayerStateManager();
            if (manager == null) {
                return List.of();
            }
            return new ArrayList<>(manager.getPlayerStates(false));
        } catch (Throwable ignored) {
            return List.of();
        }
    }

    /**
     * Besides building the list, this prunes MUTE_HISTORY: any entry whose UUID is not at or below
     * MUTED_EPSILON in the config is dropped and the file rewritten. For example, a player whose
     * volume was raised since the mute loses the stale restore value.
     */
    private static List<Target> mutedTargets() {
        PlayerVolumeConfig config = VoicechatClient.PLAYER_VOLUME_CONFIG;
        if (config == null) {
            return List.of();
        }

        // Works on a snapshot copy of the config's volume map.
        Map<UUID, Double> snapshot = new HashMap<>(config.getVolumes());
        List<Target> result = new ArrayList<>();
        Set<UUID> actuallyMuted = new LinkedHashSet<>();

        for (Map.Entry<UUID, Double> entry : snapshot.entrySet()) {
            UUID uuid = entry.getKey();
            Double volume = entry.getValue();
            if (uuid == null || NIL_UUID.equals(uuid) || volume == null || volume > MUTED_EPSILON) {
                continue;
            }
            actuallyMuted.add(uuid);
            result.add(new Target(uuid, displayName(uuid, null)));
        }

        boolean changed = MUTE_HISTORY.keySet().removeIf(uuid -> !actuallyMuted.contains(uuid));
        if (changed) {
            saveMuteHistory();
        }
        // Sorted by name without regard to case, like the suggestions.
        result.sort(Comparator.comparing(Target::name, String.CASE_INSENSITIVE_ORDER));
        return result;
    }

    /**
     * Collects names from the same three sources that resolveTarget searches; distinctSorted
     * merges names that differ only in case.
     */
    private static List<String> allTargetSuggestions() {
        Set<String> names = new LinkedHashSet<>();

        for (PlayerState state : playerStates()) {
            names.add(state.getName());
        }
        for (MuteRecord record : MUTE_HISTORY.values()) {
            if (!record.name().isBlank()) {
                names.add(record.name());
            }
        }

        PlayerVolumeConfig config = VoicechatClient.PLAYER_VOLUME_CONFIG;
        if (config != null) {
            for (UUID uuid : new ArrayList<>(config.getVolumes().keySet())) {
                if (NIL_UUID.equals(uuid)) {
                    continue;
                }
                String cached = cachedName(uuid);
                if (cached != null && !cached.isBlank()) {
                    names.add(cached);
                }
            }
        }

        return distinctSorted(names);
    }

    /**
     * Keeps the first spelling seen for each lowercase key, e.g. "Alex" followed by "ALEX" leaves
     * only "Alex", then sorts without regard to case; null and blank values are dropped.
     */
    private static List<String> distinctSorted(Collection<String> values) {
        Map<String, String> byLowercase = new LinkedHashMap<>();
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                byLowercase.putIfAbsent(value.toLowerCase(Locale.ROOT), value);
            }
        }
        return byLowercase.values().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Falls through the preferred name, listed players, history and the username cache, and
     * returns the UUID string when none gives a non-blank name; every caller here passes null as
     * preferred.
     */
    private static String displayName(UUID uuid, String preferred) {
        if (preferred != null && !preferred.isBlank()) {
            return preferred;
        }

        for (PlayerState state : playerStates()) {
            if (state.getUuid().equals(uuid)) {
                return state.getName();
            }
        }

        MuteRecord record = MUTE_HISTORY.get(uuid);
        if (record != null && !record.name().isBlank()) {
            return record.name();
        }

        String cached = cachedName(uuid);
        return cached == null || cached.isBlank() ? uuid.toString() : cached;
    }

    /**
     * Any failure from the cache counts as an unknown name and returns null.
     */
    private static String cachedName(UUID uuid) {
        try {
            UsernameCache cache = VoicechatClient.USERNAME_CACHE;
            return cache == null ? null : cache.getUsername(uuid);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Maps NaN, infinities, negative, zero and near-zero values to 1.0, so a restore never leaves
     * the player silent; e.g. 0.0 becomes 1.0 and 0.6 stays 0.6.
     */
    private static double sanitizeRestoreVolume(double volume) {
        return Double.isFinite(volume) && volume > MUTED_EPSILON ? volume : 1.0D;
    }

    private static String formatPercentage(double percentage) {
        synchronized (PERCENT_FORMAT) {
            return PERCENT_FORMAT.format(percentage);
        }
    }

    /**
     * Parses lines of the form uuid=multiplier|base64url-name as written by saveMuteHistory. Blank
     * and # lines are skipped, as are lines whose '=' is missing or first, or that have no '|'
     * after the '='.
     */
    private static void loadMuteHistory() {
        Path path = muteHistoryPath;
        if (path == null || !Files.isRegularFile(path)) {
            return;
        }
        try {
            for (String rawLine : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                String line = rawLine.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int equals = line.indexOf('=');
                int separator = line.indexOf('|', equals + 1);
                if (equals <= 0 || separator <= equals) {
                    continue;
                }
                // A bad UUID, number or Base64 field throws and ends the whole load, while entries
                // read before it stay in the map.
                UUID uuid = UUID.fromString(line.substring(0, equals).trim());
                double previousVolume = Double.parseDouble(line.substring(equals + 1, separator).trim());
                String encodedName = line.substring(separator + 1).trim();
                // An empty name field falls back to the UUID text.
                String name = encodedName.isEmpty()
                        ? uuid.toString()
                        : new String(Base64.getUrlDecoder().decode(encodedName), StandardCharsets.UTF_8);
                MUTE_HISTORY.put(uuid, new MuteRecord(sanitizeRestoreVolume(previousVolume), name));
            }
        } catch (Exception exception) {
            logError("Failed to read " + path, exception);
        }
    }

    /**
     * Rewrites the whole file from MUTE_HISTORY, sorted by UUID; it is synchronized so that two
     * saves cannot interleave on the shared temporary file.
     */
    private static synchronized void saveMuteHistory() {
        Path path = muteHistoryPath;
        if (path == null) {
            return;
        }
        try {
            Files.createDirectories(path.getParent());
            List<String> lines = new ArrayList<>();
            lines.add("# Voice Chat Commands mute history");
            lines.add("# uuid=previous-volume-multiplier|base64url-player-name");
            MUTE_HISTORY.entrySet().stream()
                    .sorted(Map.Entry.comparingByKey())
                    .forEach(entry -> {
                        // Names are Base64url-encoded without padding, so '=', '|' and line breaks
                        // inside a name cannot break the line format; the decoder in
                        // loadMuteHistory accepts unpadded input.
                        String encodedName = Base64.getUrlEncoder()
                                .withoutPadding()
                                .encodeToString(entry.getValue().name().getBytes(StandardCharsets.UTF_8));
                        lines.add(entry.getKey() + "=" + Double.toString(entry.getValue().previousVolume())
                                + "|" + encodedName);
                    });

            // Writes a sibling .tmp file, then moves it over the target. With an atomic move,
            // readers see either the old file or the new one, never a partial one; without atomic
            // support a plain replacing move is used.
            Path temporary = path.resolveSibling(path.getFileName() + ".tmp");
            Files.write(temporary, lines, StandardCharsets.UTF_8);
            try {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, path, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            logError("Failed to save " + path, exception);
        }
    }

    /**
     * Asks FabricLoader for its config directory through reflection; on any failure it logs and
     * uses the relative path config.
     */
    private static Path resolveConfigDirectory() {
        try {
            Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object loader = invokeStatic(fabricLoaderClass, "getInstance");
            return (Path) invokeCompatible(loader, "getConfigDir");
        } catch (Throwable throwable) {
            logError("Could not resolve Fabric config directory; using ./config", throwable);
            return Paths.get("config");
        }
    }

    /**
     * Maps the intermediary class and its static String factory to runtime names, calls that
     * factory with the message, and passes the result to ChatUtils.sendModMessage. If any step
     * throws, the message is sent through sendModErrorMessage instead, and if that also fails it
     * is printed to standard output.
     */
    private static void sendMessage(String message) {
        try {
            Class<?> textClass = mappedIntermediaryClass(INTERMEDIARY_TEXT_CLASS);
            String literalMethod = mappedIntermediaryMethod(
                    INTERMEDIARY_TEXT_CLASS,
                    INTERMEDIARY_LITERAL_METHOD,
                    INTERMEDIARY_LITERAL_DESCRIPTOR
            );
            Object text = textClass.getMethod(literalMethod, String.class).invoke(null, message);
            ChatUtils.class.getMethod("sendModMessage", textClass).invoke(null, text);
        } catch (Throwable ignored) {
            try {
                ChatUtils.sendModErrorMessage(message);
            } catch (Throwable chatFailure) {
                log(message);
            }
        }
    }

    /**
     * Prefixes the mod name; when chat is not available it goes to stderr with the stack trace.
     */
    private static void sendError(String message) {
        try {
            ChatUtils.sendModErrorMessage(MOD_NAME + ": " + message);
        } catch (Throwable throwable) {
            logError(message, throwable);
        }
    }

    /**
     * Asks the loader's mapping resolver for the runtime name of an intermediary class; if the
     * resolver cannot be reached, the given name is used unchanged.
     */
    private static Class<?> mappedIntermediaryClass(String intermediaryClassName)
            throws ReflectiveOperationException {
        String runtimeName = intermediaryClassName;
        try {
            Object resolver = mappingResolver();
            runtimeName = (String) invokeCompatible(
                    resolver,
                    "mapClassName",
                    "intermediary",
                    intermediaryClassName
            );
        } catch (Throwable ignored) {
            // Fall back to the unmapped intermediary name.
        }
        return Class.forName(runtimeName);
    }

    /**
     * Same for a method, identified by owner, name and JVM descriptor; the descriptor tells
     * overloads apart.
     */
    private static String mappedIntermediaryMethod(
            String owner,
            String method,
            String descriptor
    ) {
        try {
            Object resolver = mappingResolver();
            return (String) invokeCompatible(
                    resolver,
                    "mapMethodName",
                    "intermediary",
                    owner,
                    method,
                    descriptor
            );
        } catch (Throwable ignored) {
            return method;
        }
    }

    private static Object mappingResolver() throws ReflectiveOperationException {
        Class<?> fabricLoaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
        Object loader = invokeStatic(fabricLoaderClass, "getInstance");
        return invokeCompatible(loader, "getMappingResolver");
    }

    /**
     * Considers only static methods and calls them with a null receiver.
     */
    private static Object invokeStatic(Class<?> type, String methodName, Object... args)
            throws ReflectiveOperationException {
        Method method = findCompatibleMethod(type, methodName, true, args);
        return invoke(method, null, args);
    }

    /**
     * getMethods covers the public methods of the target's runtime class, inherited ones included.
     */
    private static Object invokeCompatible(Object target, String methodName, Object... args)
            throws ReflectiveOperationException {
        Objects.requireNonNull(target, "target");
        Method method = findCompatibleMethod(target.getClass(), methodName, false, args);
        return invoke(method, target, args);
    }

    /**
     * Picks the public method whose parameters accept the arguments, preferring exact type matches.
     */
    private static Method findCompatibleMethod(
            Class<?> type,
            String methodName,
            boolean requireStatic,
            Object[] args
    ) throws NoSuchMethodException {
        Method best = null;
        int bestScore = Integer.MIN_VALUE;
        // A candidate must match the name and parameter count and, for invokeStatic, be static.
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(methodName)
                    || method.getParameterCount() != args.length
                    || requireStatic && !Modifier.isStatic(method.getModifiers())) {
                continue;
            }

            Class<?>[] parameterTypes = method.getParameterTypes();
            int score = 0;
            boolean compatible = true;
            for (int index = 0; index < parameterTypes.length; index++) {
                Object argument = args[index];
                // Primitive parameters are compared through their wrappers because reflection
                // passes boxed values, e.g. a Double argument fits a double parameter.
                Class<?> parameterType = wrapPrimitive(parameterTypes[index]);
                // A null fits any reference parameter and adds nothing to the score, but it cannot
                // fill a primitive one.
                if (argument == null) {
                    if (parameterTypes[index].isPrimitive()) {
                        compatible = false;
                        break;
                    }
                    continue;
                }

                Class<?> argumentType = argument.getClass();
                if (!parameterType.isAssignableFrom(argumentType)) {
                    compatible = false;
                    break;
                }
                // An exact type adds 4 and a supertype adds 1; e.g. for arguments (String,
                // Double), an overload (String, double) scores 8 and (Object, Object) scores 2. On
                // a tie the method found first is kept, since only a higher score replaces it.
                score += parameterType.equals(argumentType) ? 4 : 1;
            }

            if (compatible && score > bestScore) {
                best = method;
                bestScore = score;
            }
        }

        if (best == null) {
            // A checked exception, so the callers' catch blocks also handle an API that is missing
            // at runtime.
            throw new NoSuchMethodException(
                    type.getName() + "." + methodName + " with " + args.length + " compatible argument(s)"
            );
        }
        return best;
    }

    private static Class<?> wrapPrimitive(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == byte.class) {
            return Byte.class;
        }
        if (type == short.class) {
            return Short.class;
        }
        if (type == int.class) {
            return Integer.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        if (type == float.class) {
            return Float.class;
        }
        if (type == double.class) {
            return Double.class;
        }
        if (type == char.class) {
            return Character.class;
        }
        return type;
    }

    private static Object invoke(Method method, Object target, Object[] args)
            throws ReflectiveOperationException {
        try {
            // canAccess needs null for a static method and the target otherwise. setAccessible is
            // tried only when access is denied, and if it throws, invoke is still attempted and
            // may then fail with IllegalAccessException.
            if (!method.canAccess(Modifier.isStatic(method.getModifiers()) ? null : target)) {
                try {
                    method.setAccessible(true);
                } catch (RuntimeException ignored) {
                    // Continue with the invoke anyway.
                }
            }
            return method.invoke(target, args);
        } catch (InvocationTargetException exception) {
            // Unwraps the target's exception so callers see the underlying RuntimeException, Error
            // or reflective exception; any other checked cause is wrapped in a
            // ReflectiveOperationException.
            Throwable cause = exception.getCause();
            if (cause instanceof ReflectiveOperationException reflectiveOperationException) {
                throw reflectiveOperationException;
            }
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new ReflectiveOperationException(cause);
        }
    }

    /**
     * Calls declared on Object, such as toString, equals and hashCode, also reach proxy handlers
     * and are answered by handleObjectMethod.
     */
    private static boolean isObjectMethod(Method method) {
        return method.getDeclaringClass() == Object.class;
    }

    /**
     * Gives each proxy identity semantics: it equals only itself, hashes by identity and prints as
     * label.
     */
    private static Object handleObjectMethod(
            Object proxy,
            Method method,
            Object[] args,
            String label
    ) {
        return switch (method.getName()) {
            case "toString" -> label;
            case "hashCode" -> System.identityHashCode(proxy);
            case "equals" -> proxy == (args != null && args.length != 0 ? args[0] : null);
            default -> null;
        };
    }

    /**
     * Skips InvocationTargetException layers to reach the cause, and uses the class's simple name
     * when the message is null or blank, e.g. new IllegalStateException() gives
     * IllegalStateException.
     */
    private static String readableMessage(Throwable throwable) {
        Throwable current = throwable;
        while (current instanceof InvocationTargetException && current.getCause() != null) {
            current = current.getCause();
        }
        String message = current.getMessage();
        return message == null || message.isBlank() ? current.getClass().getSimpleName() : message;
    }

    private static void log(String message) {
        System.out.println("[" + MOD_NAME + "] " + message);
    }

    /**
     * Prints the message and a readable cause to stderr, then the full stack trace.
     */
    private static void logError(String message, Throwable throwable) {
        System.err.println("[" + MOD_NAME + "] " + message + ": " + readableMessage(throwable));
        throwable.printStackTrace(System.err);
    }

    /**
     * A resolved player: the UUID keys the volume config and the history, and the name is used in
     * messages.
     */
    private record Target(UUID uuid, String name) {
    }

    /**
     * previousVolume is a multiplier, not a percentage, e.g. 0.5 for 50%.
     */
    private record MuteRecord(double previousVolume, String name) {
    }

    /**
     * A command body that receives the Brigadier context as a plain Object and returns the command
     * result; any exception it throws is caught by commandInvocationHandler.
     */
    @FunctionalInterface
    private interface CommandAction {
        int run(Object context) throws Exception;
    }
}
