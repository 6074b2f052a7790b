/*
 * Exercises the /jalbedex command by typing lines at the console of a server process that
 * ServerConsole starts in a fresh temporary folder, then checking the printed text and the files
 * on disk. Most tests call writeConfig before building the ServerConsole, so those settings are in
 * place at startup. A later writeConfig only takes effect after "jalbedex reload". Each run call
 * returns just the output of the line it typed, so every assertion looks only at what that command
 * printed.
 */
package org.jalbeDex.jalbeDex;

import static org.jalbeDex.jalbeDex.ServerConsole.NO_UPDATES;
import static org.jalbeDex.jalbeDex.ServerConsole.writeConfig;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The operator command at the stand-in server's console, with the plugin loaded from its jar. */
class ConsoleCommandsTest {

    /**
     * Matched as a substring, so the checks hold whatever else the usage reply prints around it.
     */
    private static final String USAGE = "Usage: /jalbedex";

    @TempDir
    Path folder;

    @Test
    void startWritesTheDefaultFilesAndRegistersTheCommand() throws Exception {
        // No config is written first, so the plugin starts from its bundled defaults and must
        // create both files itself.
        try (ServerConsole console = new ServerConsole(folder)) {
            // Looking for the suppress-logs key shows the written file is the full default, not an
            // empty one.
            assertTrue(Files.readString(folder.resolve("plugins/JalbeDex/config.yml")).contains("suppress-logs:"));
            assertTrue(Files.exists(folder.resolve("plugins/JalbeDex/lang/en_US.yml")));
            assertTrue(console.startup.contains("[JalbeDex] Plugin is now enabled"));
            assertTrue(console.run("jalbedex").contains(USAGE));
        }
    }

    @Test
    void stopRemovesTheLogFilter() throws Exception {
        // suppress-logs is left at its default, which is enabled, so the console filter is active.
        writeConfig(folder, NO_UPDATES);
        try (ServerConsole console = new ServerConsole(folder)) {
            console.run("join Alex 203.0.113.3");
            // Alex is banned while online, which makes console lines naming Alex hidden from then
            // on.
            console.run("jalbedex ban Alex");
            // The server's reply to op names Alex, and it is filtered out.
            assertFalse(console.run("op Alex").contains("Alex"));
            // After stop, the disconnect line that names Alex does get printed, which is what the
            // test name means by the filter being removed.
            assertTrue(console.stop().contains("Alex lost connection: Server closed"));
        }
    }

    @Test
    void missingUnknownOrExtraArgumentsGiveTheUsage() throws Exception {
        writeConfig(folder, NO_UPDATES);
        try (ServerConsole console = new ServerConsole(folder)) {
            // The four lines are: no subcommand, an unknown subcommand, an extra argument to info,
            // and two names for ban. Each must print the usage, and the line itself is the failure
            // message.
            for (String line : new String[]{"jalbedex", "jalbedex unban Bob", "jalbedex info now", "jalbedex ban A B"}) {
                assertTrue(console.run(line).contains(USAGE), line);
            }
        }
    }

    @Test
    void reloadReportsWhatChangedInTheFile() throws Exception {
        // The starting name list holds Old and Kept, so the diff after reload has one added, one
        // removed and one unchanged entry.
        writeConfig(folder, NO_UPDATES + "blocking:\n  name:\n    list: [Old, Kept]\n");
        try (ServerConsole console = new ServerConsole(folder)) {
            // This rewrite happens while the server runs and changes nothing until the reload
            // below.
            writeConfig(folder, NO_UPDATES + """
                    blocking:
                      name:
                        list: [Kept, Bob]
                      ip:
                        enabled: false
                    transfer:
                      host: lobby.example
                      port: 25570
                    """);
            String report = console.run("jalbedex reload");
            // A list is reported as added entries with + and removed ones with -; Kept is in both
            // lists and is not mentioned.
            assertTrue(report.contains("blocking.name.list: +Bob, -Old"), report);
            assertTrue(report.contains("blocking.ip.enabled: true \u2192 false"), report);
            // transfer.host is unset before, which is shown as none. The old port 25565 comes from
            // the bundled defaults, because the first file never set it.
            assertTrue(report.contains("transfer.host: none \u2192 lobby.example"), report);
            assertTrue(report.contains("transfer.port: 25565 \u2192 25570"), report);
            // Keys that did not change are still listed, with "no changes".
            assertTrue(report.contains("debug: no changes"), report);
            // The reloaded ip.enabled flag is live: info reports IP blocking as disabled.
            assertTrue(console.run("jalbedex info").contains("Blocked IPs: 0 (disabled)"));
        }
    }

    @Test
    void infoShowsTheSettings() throws Exception {
        // The name list holds an empty string between two names.
        writeConfig(folder, NO_UPDATES + """
                blocking:
                  name:
                    list: [Bob, "", Eve]
                  uuid:
                    enabled: false
                transfer:
                  enabled: true
                  host: lobby.example
                  port: 25570
                """);
        try (ServerConsole console = new ServerConsole(folder)) {
            String info = console.run("jalbedex info");
            // The empty entry is not counted, so the name count is 2. Latest release stays unknown
            // because NO_UPDATES turns the checker off. Hide ping and suppress logs are enabled
            // even though this file never sets them.
            for (String line : new String[]{"Version: 1.0.0", "Latest release: unknown", "Language: en_US",
                    "Blocked names: 2 (enabled)", "Blocked IPs: 0 (enabled)", "Blocked UUIDs: 0 (disabled)",
                    "Transfer: lobby.example:25570", "Hide ping: enabled", "Suppress logs: enabled",
                    "Update checker: disabled", "Debug: disabled"}) {
                assertTrue(info.contains(line), line + " in\n" + info);
            }
        }
    }

    @Test
    void banAndPardonAName() throws Exception {
        // suppress-logs is off here, so the disconnect and join lines for the banned name stay
        // visible to the assertions.
        writeConfig(folder, NO_UPDATES + "suppress-logs:\n  enabled: false\n");
        try (ServerConsole console = new ServerConsole(folder)) {
            // The hyphen makes the name invalid; the same name with an underscore is accepted on
            // the next line.
            assertTrue(console.run("jalbedex ban Steve-01").contains("'Steve-01' is not a valid player name."));
            String banned = console.run("jalbedex ban Steve_01");
            assertTrue(banned.contains("Banned the name Steve_01."));
            assertFalse(banned.contains("Name blocking is disabled"));
            // The ban is written into config.yml as a YAML list item.
            assertTrue(Files.readString(folder.resolve("plugins/JalbeDex/config.yml")).contains("- Steve_01"));
            assertTrue(console.run("join Steve_01 203.0.113.3").contains("Steve_01 (/203.0.113.3) lost connection"));
            assertTrue(console.run("jalbedex ban Steve_01").contains("The name Steve_01 is already banned."));
            // The pardon uses a different case from the ban and still matches. The reply echoes
            // the name as typed.
            assertTrue(console.run("jalbedex pardon steve_01").contains("Pardoned the name steve_01."));
            assertTrue(console.run("jalbedex pardon steve_01").contains("The name steve_01 is not banned."));
            assertTrue(console.run("join Steve_01 203.0.113.3").contains("Steve_01 joined the game"));

            // Only name blocking is turned off here; the reload makes the ban command report that.
            writeConfig(folder, NO_UPDATES + "blocking:\n  name:\n    enabled: false\n");
            console.run("jalbedex reload");
            assertTrue(console.run("jalbedex ban Bob").contains("Name blocking is disabled"));
        }
    }

    @Test
    void banAndPardonAnIp() throws Exception {
        writeConfig(folder, NO_UPDATES + "suppress-logs:\n  enabled: false\n");
        try (ServerConsole console = new ServerConsole(folder)) {
            // The first octet 256 is out of range, so the address is rejected.
            assertTrue(console.run("jalbedex ban-ip 256.0.113.9").contains("'256.0.113.9' is not a valid IPv4 address."));
            assertTrue(console.run("jalbedex ban-ip 203.0.113.9").contains("Banned the IP 203.0.113.9."));
            assertTrue(console.run("join Bob 203.0.113.9").contains("Bob (/203.0.113.9) lost connection"));
            assertTrue(console.run("jalbedex ban-ip 203.0.113.9").contains("The IP 203.0.113.9 is already banned."));
            assertTrue(console.run("jalbedex pardon-ip 203.0.113.9").contains("Pardoned the IP 203.0.113.9."));
            assertTrue(console.run("jalbedex pardon-ip 203.0.113.9").contains("The IP 203.0.113.9 is not banned."));
            // Pardoning removes the address from config.yml as well as from the running list.
            assertFalse(Files.readString(folder.resolve("plugins/JalbeDex/config.yml")).contains("203.0.113.9"));
        }
    }

    @Test
    void banAndPardonAUuidOnAnOfflineModeServer() throws Exception {
        writeConfig(folder, NO_UPDATES);
        // An offline-mode server gets its UUIDs from player names, so no web lookup is needed.
        Files.writeString(folder.resolve("server.properties"), "online-mode=false\n");
        // This is the name-based (MD5, version 3) UUID of "OfflinePlayer:Notch". It is the UUID
        // the plugin is expected to ban.
        String uuid = UUID.nameUUIDFromBytes("OfflinePlayer:Notch".getBytes(StandardCharsets.UTF_8)).toString();
        try (ServerConsole console = new ServerConsole(folder)) {
            assertTrue(console.run("jalbedex ban-uuid Not.ch").contains("'Not.ch' is not a valid player name."));
            String banned = console.run("jalbedex ban-uuid Notch");
            assertTrue(banned.contains("Banned the UUID " + uuid + " of Notch."), banned);
            // No "Looking up" line appears, which shows the UUID was computed locally rather than
            // fetched.
            assertFalse(banned.contains("Looking up"));
            assertTrue(console.run("jalbedex ban-uuid Notch").contains("is already banned."));
            assertTrue(console.run("jalbedex pardon-uuid Notch").contains("Pardoned the UUID " + uuid + " of Notch."));
            assertTrue(console.run("jalbedex pardon-uuid Notch").contains("The UUID " + uuid + " of Notch is not banned."));
        }
    }

    @Test
    void tabCompletesSubcommandsOnlineNamesAndListedEntries() throws Exception {
        writeConfig(folder, NO_UPDATES);
        try (ServerConsole console = new ServerConsole(folder)) {
            // An empty argument lists all eight subcommands, in this order.
            assertTrue(console.run("tab jalbedex ").contains(
                    "Completions: info, reload, ban, pardon, ban-ip, pardon-ip, ban-uuid, pardon-uuid"));
            // The prefix match ignores case, so "PA" gives all three pardon commands. The trailing
            // newline ends the list right after pardon-uuid.
            assertTrue(console.run("tab jalbedex PA").contains("Completions: pardon, pardon-ip, pardon-uuid\n"));
            console.run("join Alex 203.0.113.3");
            console.run("join Bob 203.0.113.4");
            // ban-uuid completes online player names; "a" matches Alex but not Bob.
            assertTrue(console.run("tab jalbedex ban-uuid a").contains("Completions: Alex\n"));
            console.run("jalbedex ban Steve_01");
            console.run("jalbedex ban-ip 203.0.113.9");
            console.run("jalbedex ban-uuid Bob");
            console.run("jalbedex ban-uuid Never_Seen");
            assertTrue(console.run("tab jalbedex pardon s").contains("Completions: Steve_01\n"));
            assertTrue(console.run("tab jalbedex pardon-ip 2").contains("Completions: 203.0.113.9\n"));
            // Only Bob is offered, so the ban of Never_Seen adds no completion here.
            assertTrue(console.run("tab jalbedex pardon-uuid ").contains("Completions: Bob\n"));
            // info takes no argument, so nothing is offered.
            assertTrue(console.run("tab jalbedex info ").contains("Completions: \n"));
        }
    }

    @Test
    void aLanguageWithNoFileFallsBackToEnglishKeepingUserEdits() throws Exception {
        writeConfig(folder, NO_UPDATES);
        Path english = folder.resolve("plugins/JalbeDex/lang/en_US.yml");
        // The language file is written before the server starts, so the plugin finds it already
        // present.
        Files.createDirectories(english.getParent());
        Files.writeString(english, "usage: \"Type /jalbedex and a subcommand\"\n");
        try (ServerConsole console = new ServerConsole(folder)) {
            writeConfig(folder, NO_UPDATES + "language: xx_XX\n");
            String report = console.run("jalbedex reload");
            assertTrue(report.contains("Language file 'xx_XX.yml' not found, falling back to en_US."), report);
            // The change report shows the configured value xx_XX, even though en_US is what gets
            // loaded.
            assertTrue(report.contains("language: en_US \u2192 xx_XX"), report);
            // The fallback reads the edited file on disk, so the edited usage text is what prints.
            assertTrue(console.run("jalbedex").contains("Type /jalbedex and a subcommand"));
            // The edited file has no text for info, yet info still prints its heading.
            assertTrue(console.run("jalbedex info").contains("JalbeDex information"));
            // The edited file is left byte for byte as written.
            assertEquals("usage: \"Type /jalbedex and a subcommand\"\n", Files.readString(english));
        }
    }
}
