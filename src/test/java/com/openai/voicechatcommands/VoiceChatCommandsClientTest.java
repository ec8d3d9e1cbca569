/*
 * These tests drive the /svc client command end to end and check both what it prints and what it
 * changes. Each test sets the game directory to its own temporary folder and sends standard output
 * to a buffer that stands in for the chat. It can seed the mute history file, then calls start
 * with the names of the players online. Every typed line then goes through the dispatcher that
 * start returns. Assertions read the printed lines, the Simple Voice Chat configs in static
 * fields, and the history file, whose lines are uuid=previous-multiplier|base64url-name. A history
 * must be written before start, because start reads it.
 */
package com.openai.voicechatcommands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.CommandDispatcher;
import de.maxhenkel.voicechat.VoicechatClient;
import net.fabricmc.loader.impl.launch.knot.KnotClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Runs /svc as a player types it into the stand-in client, which starts Simple Voice Chat's
 * stand-in and the mod's entrypoint the way Fabric does. The mod's state is static and the JVM is
 * shared, so each test starts in a game directory of its own and names its own players.
 */
final class VoiceChatCommandsClientTest {
    /**
     * JUnit makes a new folder for each test, so history, volume and username files never pass
     * from one test to the next. They do persist across two start calls within one test.
     */
    @TempDir
    Path gameDirectory;

    /**
     * Receives every printed line, mod messages included. type resets it, so each call returns
     * only the output of its own line.
     */
    private final ByteArrayOutputStream chat = new ByteArrayOutputStream();
    private PrintStream standardOutput;
    /**
     * Set only by start, so type must not run before start.
     */
    private CommandDispatcher dispatcher;

    @BeforeEach
    void useOwnGameDirectoryAndChat() {
        // historyFile() looks under this folder, so the client must be pointed here before start
        // reads its config.
        System.setProperty("fabric.gameDir", gameDirectory.toString());
        standardOutput = System.out;
        // Autoflush, so each printed line is already in the buffer when type reads it back.
        System.setOut(new PrintStream(chat, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreStandardOutput() {
        // Puts the saved stream back so later output is not captured into this test's buffer.
        System.setOut(standardOutput);
    }

    @Test
    void startLoadsTheSavedMuteHistoryAndRegistersSvc() throws Exception {
        UUID player = UUID.randomUUID();
        // The name contains '|' and '=', which are also the line's separators. Encoding it keeps
        // it whole, as the expected message shows.
        writeHistory(player + "=0.5|" + encode("Al|ex=1"));
        start();
        // Volume 0 together with a history entry of 0.5 makes /svc mute an unmute that restores
        // 0.5, printed as 50%.
        VoicechatClient.PLAYER_VOLUME_CONFIG.setVolume(player, 0.0D, "");

        assertEquals(List.of("[Voice Chat] Unmuted Al|ex=1 and restored volume to 50%."), type("/svc mute " + player));
    }

    @Test
    void svcShowsHelp() throws Exception {
        start();
        assertEquals(List.of("[Voice Chat] Commands: /svc mute (toggle mic mute), /svc mute <player> (toggle player "
                + "mute), /svc mutelist, /svc volume <player> <0-400>, /svc deafen"), type("/svc"));
    }

    @Test
    void muteTogglesTheMicrophone() throws Exception {
        start();
        assertEquals(List.of("[Voice Chat] Microphone muted."), type("/svc mute"));
        assertTrue(VoicechatClient.CLIENT_CONFIG.muted.get());
        assertEquals(List.of("[Voice Chat] Microphone unmuted."), type("/svc mute"));
        assertFalse(VoicechatClient.CLIENT_CONFIG.muted.get());
    }

    @Test
    void mutePlayerKeepsTheVolumeAndRestoresIt() throws Exception {
        start("Alex", "Steve");
        // A multiplier of 1.5 is 150%. Muting should save it to history as uuid=1.5|name, and
        // unmuting should restore it and drop the line.
        VoicechatClient.PLAYER_VOLUME_CONFIG.setVolume(uuid("Steve"), 1.5D, "");

        assertEquals(List.of("[Voice Chat] Muted Steve."), type("/svc mute steve"));
        assertEquals(0.0D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(uuid("Steve")));
        assertTrue(history().contains(uuid("Steve") + "=1.5|"));

        // Typed as "steve" above and "Steve" here, so names are matched ignoring case.
        assertEquals(List.of("[Voice Chat] Unmuted Steve and restored volume to 150%."), type("/svc mute Steve"));
        assertEquals(1.5D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(uuid("Steve")));
        assertFalse(history().contains(uuid("Steve").toString()));
    }

    @Test
    void muteListIsSortedByNameInLinesOfEight() throws Exception {
        // Nine names give a full line of eight and one more. The lowercase "bea" landing between
        // Ada and Cal shows the sort ignores case.
        List<String> players = List.of("Ivy", "Hal", "Gus", "Fay", "Eve", "Dan", "Cal", "bea", "Ada");
        start(players.toArray(String[]::new));
        players.forEach(name -> VoicechatClient.PLAYER_VOLUME_CONFIG.setVolume(uuid(name), 0.0D, ""));

        assertEquals(List.of(
                "[Voice Chat] Muted players (9):",
                "[Voice Chat] Ada, bea, Cal, Dan, Eve, Fay, Gus, Hal",
                "[Voice Chat] Ivy"), type("/svc mutelist"));
    }

    @Test
    void volumeSetsThePercentageAndZeroMutes() throws Exception {
        start("Steve");
        // The percentage is divided by 100: 150 becomes a multiplier of 1.5.
        assertEquals(List.of("[Voice Chat] Set Steve to 150%."), type("/svc volume Steve 150"));
        assertEquals(1.5D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(uuid("Steve")));

        assertEquals(List.of("[Voice Chat] Muted Steve."), type("/svc volume Steve 0"));
        assertEquals(0.0D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(uuid("Steve")));
        assertTrue(history().contains(uuid("Steve") + "=1.5|"));

        // Setting 0 again on a player already at 0 must keep the saved 1.5 rather than record 0 as
        // the volume to restore.
        type("/svc volume Steve 0");
        assertTrue(history().contains(uuid("Steve") + "=1.5|"));
    }

    @Test
    void deafenTogglesVoiceChat() throws Exception {
        start();
        assertEquals(List.of("[Voice Chat] Deafened: incoming and outgoing voice chat are disabled."),
                type("/svc deafen"));
        assertTrue(VoicechatClient.CLIENT_CONFIG.disabled.get());
        assertEquals(List.of("[Voice Chat] Undeafened: voice chat is enabled."), type("/svc deafen"));
        assertFalse(VoicechatClient.CLIENT_CONFIG.disabled.get());
    }

    @Test
    void suggestionsMatchNamesInAnyCaseOnceAndPercentages() throws Exception {
        // STEVE in history differs from the online Steve only by case, and Steve appears once. So
        // suggestions from different sources are merged ignoring case, and the tab character asks
        // for them.
        writeHistory(UUID.randomUUID() + "=1.0|" + encode("STEVE"));
        start("Alex", "Steve", "stan");

        // For "sT", Alex is left out and stan comes before Steve, which is a case-ignoring order.
        assertEquals(List.of("stan  Steve"), type("/svc mute sT\t"));
        // The typed "1" narrows the offered percentages to 100 and 150.
        assertEquals(List.of("100  150"), type("/svc volume Steve 1\t"));
    }

    @Test
    void unknownPlayersAndPercentagesOutOfRangeAreRefused() throws Exception {
        start("Steve");
        assertEquals(List.of("[Voice Chat] [error] Voice Chat Commands: Player 'Nobody' was not found. Join the same "
                + "server first or use a known UUID."), type("/svc mute Nobody"));
        // The message comes from the volume argument's upper bound of 400. The volume stays at the
        // default multiplier of 1.0.
        assertEquals("Double must not be more than 400.0, found 500.0", type("/svc volume Steve 500").get(0));
        assertEquals(1.0D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(uuid("Steve")));
    }

    @Test
    void commandsWaitForSimpleVoiceChat() throws Exception {
        start();
        // A null client config is how the command sees that Simple Voice Chat has not started yet.
        VoicechatClient.CLIENT_CONFIG = null;
        assertEquals(List.of("[Voice Chat] [error] Voice Chat Commands: Simple Voice Chat is not initialized yet."),
                type("/svc mute"));
    }

    @Test
    void namesResolveOnlineThenHistoryThenCachedThenAsUuid() throws Exception {
        // The first start makes Old and Twin known to the username cache, and each is set to 50%.
        start("Old", "Twin");
        type("/svc volume Old 50");
        type("/svc volume Twin 50");
        UUID historyAlex = UUID.randomUUID();
        UUID historyTwin = UUID.randomUUID();
        // Alex and Twin appear here under random UUIDs, unlike the UUIDs the online and cached
        // players get.
        writeHistory(historyAlex + "=1.0|" + encode("Alex"), historyTwin + "=1.0|" + encode("Twin"));
        // Same folder, so the cache still knows Old and Twin, but only Alex is online now.
        start("Alex");

        type("/svc volume alex 20");
        // Online Alex outranks the history entry with the same name.
        assertEquals(0.2D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(uuid("Alex")));
        type("/svc volume twin 20");
        assertEquals(0.2D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(historyTwin));
        // History outranks the cache: Twin's cached UUID keeps its 0.5.
        assertEquals(0.5D, VoicechatClient.PLAYER_VOLUME_CONFIG.getVolume(uuid("Twin")));
        assertEquals(List.of("[Voice Chat] Set Old to 20%."), type("/svc volume old 20"));
        UUID unknown = UUID.randomUUID();
        // A UUID nobody knows is still accepted and printed as the name.
        assertEquals(List.of("[Voice Chat] Set " + unknown + " to 20%."), type("/svc volume " + unknown + " 20"));
        assertTrue(type("/svc volume " + new UUID(0L, 0L) + " 20").get(0).contains("was not found"));
    }

    @Test
    void muteListDropsHistoryOfPlayersNoLongerMuted() throws Exception {
        start("Alex");
        type("/svc mute Alex");
        // As if unmuted in Simple Voice Chat's own volume screen.
        VoicechatClient.PLAYER_VOLUME_CONFIG.setVolume(uuid("Alex"), 0.7D, "");

        // The mute list finds Alex no longer at volume 0. It lists no one and removes Alex's
        // history line.
        assertEquals(List.of("[Voice Chat] No players are muted."), type("/svc mutelist"));
        assertFalse(history().contains(uuid("Alex").toString()));
    }

    @Test
    void historySkipsBlankCommentAndUnseparatedLinesAndStopsAtABadOne() throws Exception {
        // The blank line, the comment line and the two lines without separators in the expected
        // form are passed over. The bad UUID ends reading, so HistoryKept is loaded and
        // HistoryLost after it is not.
        writeHistory(
                "",
                "# uuid=previous-volume-multiplier|base64url-player-name",
                "no separator",
                "x|y=z",
                UUID.randomUUID() + "=1.0|" + encode("HistoryKept"),
                "not-a-uuid=1.0|" + encode("HistoryBad"),
                UUID.randomUUID() + "=1.0|" + encode("HistoryLost"));
        start();
        assertEquals(List.of("HistoryKept"), type("/svc mute history\t"));
    }

    private void start(String... players) throws Exception {
        // Starts the client again with these names online and replaces the dispatcher. The mod's
        // static state stays, and its files are read afresh.
        dispatcher = KnotClient.start(List.of(players));
    }

    private List<String> type(String line) {
        chat.reset();
        KnotClient.type(dispatcher, line);
        // A message that spans several lines comes back as several entries.
        return chat.toString(StandardCharsets.UTF_8).lines().toList();
    }

    private static UUID uuid(String name) {
        // A name-based UUID of "OfflinePlayer:" plus the name, which the tests expect the client
        // to assign to each named player.
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String encode(String name) {
        // URL-safe Base64 with no padding, the form of the name field in history lines.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
    }

    private Path historyFile() {
        return gameDirectory.resolve("config").resolve("voicechatcommands-muted.properties");
    }

    private void writeHistory(String... lines) throws Exception {
        Files.createDirectories(historyFile().getParent());
        Files.write(historyFile(), List.of(lines), StandardCharsets.UTF_8);
    }

    private String history() throws Exception {
        return Files.readString(historyFile(), StandardCharsets.UTF_8);
    }
}
