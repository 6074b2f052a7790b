/*
 * Checks how the plugin treats joining players, server-list pings, console lines and command
 * senders. It does this by typing console lines such as join, ping, op and "as <name>" at a server
 * process run by ServerConsole. LISTS is formatted into each config to set the three block lists
 * and their enabled flags, and reloads switch them during a test. Assertions read the console
 * output of each typed line, and lines addressed to a player appear prefixed with "[to Name]".
 */
package org.jalbeDex.jalbeDex;

import static org.jalbeDex.jalbeDex.ServerConsole.NO_UPDATES;
import static org.jalbeDex.jalbeDex.ServerConsole.writeConfig;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Simulated players on the stand-in server, with the plugin loaded from its jar. */
class PlayersTest {

    /**
     * Given to join as a third argument, so a player can arrive with this exact UUID.
     */
    private static final String LISTED_UUID = "0f6a2b1c-3d4e-4f50-8a9b-1c2d3e4f5a6b";
    /**
     * %1$s fills all three enabled flags with one value, and %2$s is the UUID placed in the uuid
     * list.
     */
    private static final String LISTS = """
            blocking:
              name:
                enabled: %1$s
                list: [Griefer]
              ip:
                enabled: %1$s
                list: [198.51.100.4]
              uuid:
                enabled: %1$s
                list: [%2$s]
            """;

    @TempDir
    Path folder;

    @Test
    void listedNamesIpsAndUuidsAreRefusedOnlyWhileTheirListIsEnabled() throws Exception {
        String settings = NO_UPDATES + "suppress-logs:\n  enabled: false\ndebug: true\n";
        // The listed UUID is written in upper case, while Carl joins with the lower-case form, so
        // UUID matching must ignore case.
        writeConfig(folder, settings + LISTS.formatted(true, LISTED_UUID.toUpperCase()));
        try (ServerConsole console = new ServerConsole(folder)) {
            String griefer = console.run("join Griefer 203.0.113.1");
            assertTrue(griefer.contains("Blocked Griefer (203.0.113.1, "), griefer);
            assertTrue(griefer.contains("Griefer (/203.0.113.1) lost connection"), griefer);
            assertTrue(console.run("join Bob 198.51.100.4").contains("Bob (/198.51.100.4) lost connection"));
            assertTrue(console.run("join Carl 203.0.113.2 " + LISTED_UUID).contains("Carl (/203.0.113.2) lost connection"));
            // A name that differs from the list entry only by case is let in.
            assertTrue(console.run("join griefer 203.0.113.3").contains("griefer joined the game"));

            // The same lists with every flag set to false.
            writeConfig(folder, settings + LISTS.formatted(false, LISTED_UUID));
            console.run("jalbedex reload");
            assertTrue(console.run("join Griefer 203.0.113.1").contains("Griefer joined the game"));
            assertTrue(console.run("join Bob 198.51.100.4").contains("Bob joined the game"));
            assertTrue(console.run("join Carl 203.0.113.2 " + LISTED_UUID).contains("Carl joined the game"));
        }
    }

    @Test
    void withTransferOnAListedPlayerIsSentAwayWithoutAJoinMessage() throws Exception {
        // Blocking is on for all three lists, and transfer sends listed players to
        // lobby.example:25570.
        writeConfig(folder, NO_UPDATES + LISTS.formatted(true, LISTED_UUID) + """
                suppress-logs:
                  enabled: false
                transfer:
                  enabled: true
                  host: lobby.example
                  port: 25570
                """);
        try (ServerConsole console = new ServerConsole(folder)) {
            String griefer = console.run("join Griefer 203.0.113.1");
            assertTrue(griefer.contains("Griefer was transferred to lobby.example:25570"), griefer);
            // A transferred player produces no join message.
            assertFalse(griefer.contains("Griefer joined the game"), griefer);
            String alex = console.run("join Alex 203.0.113.3");
            assertTrue(alex.contains("Alex joined the game"), alex);
            // An unlisted player joins normally and is not transferred.
            assertFalse(alex.contains("transferred"), alex);
        }
    }

    @Test
    void listedIpsGetNoServerListAnswerWhileHidePingIsOn() throws Exception {
        writeConfig(folder, NO_UPDATES + "suppress-logs:\n  enabled: false\n");
        try (ServerConsole console = new ServerConsole(folder)) {
            // The address is banned at runtime, and hide-ping is still at its default of enabled.
            console.run("jalbedex ban-ip 198.51.100.4");
            assertTrue(console.run("ping 198.51.100.4").contains("Sent no answer to a server-list ping"));
            // An address one higher than the banned one still gets an answer.
            assertTrue(console.run("ping 198.51.100.5").contains("Answered the server-list ping from /198.51.100.5"));

            // hide-ping is turned off while the address stays listed, so after the reload even the
            // listed address is answered.
            writeConfig(folder, NO_UPDATES + "suppress-logs:\n  enabled: false\nhide-ping:\n  enabled: false\n"
                    + "blocking:\n  ip:\n    list: [198.51.100.4]\n");
            console.run("jalbedex reload");
            assertTrue(console.run("ping 198.51.100.4").contains("Answered the server-list ping from /198.51.100.4"));
        }
    }

    @Test
    void consoleLinesNamingListedOrRecentlyBlockedPlayersAreHidden() throws Exception {
        // suppress-logs is left at its default of enabled.
        writeConfig(folder, NO_UPDATES + "debug: true\n");
        try (ServerConsole console = new ServerConsole(folder)) {
            assertTrue(console.run("jalbedex ban Griefer").contains("Banned the name Griefer."));
            String refused = console.run("join Griefer 203.0.113.1");
            assertTrue(refused.contains("Blocked Griefer"), refused);
            // Apart from the "Blocked Griefer" text itself, no printed line mentions Griefer.
            assertFalse(refused.replace("Blocked Griefer", "").contains("Griefer"), refused);

            console.run("jalbedex ban-ip 198.51.100.4");
            // Mallory is refused only because of the banned IP, yet the disconnect line naming
            // Mallory is hidden too.
            assertFalse(console.run("join Mallory 198.51.100.4").contains("lost connection"));
            // After being refused, Mallory stays hidden in later console lines.
            assertFalse(console.run("op Mallory").contains("Mallory"));
            // Names that were never blocked are still printed.
            assertTrue(console.run("op Alex").contains("Made Alex a server operator"));

            // Griefer is still listed, but suppress-logs is turned off, so the disconnect line
            // shows again.
            writeConfig(folder, NO_UPDATES + "suppress-logs:\n  enabled: false\nblocking:\n  name:\n    list: [Griefer]\n");
            console.run("jalbedex reload");
            assertTrue(console.run("join Griefer 203.0.113.1").contains("Griefer (/203.0.113.1) lost connection"));
        }
    }

    @Test
    void onlyOperatorPlayersMayUseTheCommand() throws Exception {
        writeConfig(folder, NO_UPDATES);
        try (ServerConsole console = new ServerConsole(folder)) {
            console.run("join Alex 203.0.113.3");
            // "as Alex" runs the command as the player Alex, who is not an operator yet.
            String refused = console.run("as Alex jalbedex ban Bob");
            assertTrue(refused.contains("[to Alex] You do not have permission to use this command."), refused);
            assertFalse(refused.contains("Banned"), refused);
            console.run("jalbedex ban-ip 203.0.113.9");
            // A non-operator is offered no completions, even though one IP is listed.
            assertTrue(console.run("as Alex tab jalbedex pardon-ip ").contains("[to Alex] Completions: \n"));
            console.run("op Alex");
            // Once Alex is an operator, the same command succeeds, and the reply carries the
            // plugin's [SSB] prefix.
            assertTrue(console.run("as Alex jalbedex ban Bob").contains("[to Alex]  [SSB] Banned the name Bob."));
            assertTrue(console.run("as Alex tab jalbedex pardon-ip ").contains("[to Alex] Completions: 203.0.113.9\n"));
        }
    }

    @Test
    void banUuidTakesTheUuidOfAnOnlineOrCachedPlayer() throws Exception {
        writeConfig(folder, NO_UPDATES);
        try (ServerConsole console = new ServerConsole(folder)) {
            // Alex joins with a known UUID, so the ban can be checked against that exact value.
            console.run("join Alex 203.0.113.3 " + LISTED_UUID);
            String banned = console.run("jalbedex ban-uuid Alex");
            assertTrue(banned.contains("Banned the UUID " + LISTED_UUID + " of Alex."), banned);
            // The UUID of an online player is taken directly, with no lookup.
            assertFalse(banned.contains("Looking up"), banned);
            // After quitting, Alex is no longer online, but pardon-uuid still resolves the same
            // UUID.
            console.run("quit Alex");
            assertTrue(console.run("jalbedex pardon-uuid Alex").contains("Pardoned the UUID " + LISTED_UUID + " of Alex."));
        }
    }
}
