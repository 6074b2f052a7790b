/*
 * Points the plugin's UUID lookup and update checker at a local HTTP server built by WebServices.
 * That server answers from two text files in the test folder: profiles maps names to UUIDs, and
 * releases lists one "version url" per line, newest first. Each test starts the server and builds
 * settings holding both addresses, and the server is stopped after each test.
 */
package org.jalbeDex.jalbeDex;

import static org.jalbeDex.jalbeDex.ServerConsole.writeConfig;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.WebServices;

/** The profile lookup and the release list, asked of the stand-in web services on this machine. */
class WebServicesTest {

    private static final String UUID = "069a79f4-44e9-4726-a5be-fca90e38aaf5";

    @TempDir
    Path folder;
    private Path releases;
    private HttpServer web;
    private String settings;

    @BeforeEach
    void startWebServices() throws Exception {
        // The profile file has one line mapping Notch_2 to UUID.
        Path profiles = Files.writeString(folder.resolve("profiles.txt"), "Notch_2 " + UUID + "\n");
        releases = folder.resolve("releases.txt");
        // Port 0 lets the system pick a free port, and the next line reads back the one chosen.
        web = WebServices.start(0, profiles, releases);
        String base = "http://127.0.0.1:" + web.getAddress().getPort();
        // The lookup address keeps %s, where the plugin puts the player name.
        settings = "update-checker:\n  url: " + base + "/releases\n"
                + "uuid-lookup:\n  url: " + base + "/users/profiles/minecraft/%s\n";
    }

    @AfterEach
    void stopWebServices() {
        web.stop(0);
    }

    @Test
    void banUuidOnAnOnlineModeServerAsksTheProfileService() throws Exception {
        Files.writeString(releases, "1.0.0 http://127.0.0.1/JalbeDex-1.0.0.jar\n");
        writeConfig(folder, settings);
        try (ServerConsole console = new ServerConsole(folder)) {
            // send and await are used instead of run because the lookup answers later, possibly
            // after the marker line that run waits for.
            console.send("jalbedex ban-uuid Notch_2");
            String banned = console.await("Banned");
            assertTrue(banned.contains("Looking up the UUID of Notch_2..."), banned);
            assertTrue(banned.contains("Banned the UUID " + UUID + " of Notch_2."), banned);
            console.send("jalbedex ban-uuid Nobody_9");
            assertTrue(console.await("Could not").contains("Could not find the UUID of Nobody_9."));
            // The pardon is typed in lower case and still matches.
            console.send("jalbedex pardon-uuid notch_2");
            assertTrue(console.await("Pardoned").contains("Pardoned the UUID " + UUID + " of notch_2."));
        }
    }

    @Test
    void infoShowsTheNewestReleaseAndOperatorsHearOfANewerOne() throws Exception {
        // Inserts enabled: false into the update-checker block, keeping the url.
        String disabled = settings.replace("update-checker:\n", "update-checker:\n  enabled: false\n");
        Files.writeString(releases, "1.0.0 http://127.0.0.1/JalbeDex-1.0.0.jar\n0.9.0 http://127.0.0.1/old.jar\n");
        writeConfig(folder, disabled);
        try (ServerConsole console = new ServerConsole(folder)) {
            console.run("jalbedex info");
            // Leaves time for a check to finish; with the checker disabled, none should have run.
            Thread.sleep(500);
            assertTrue(console.run("jalbedex info").contains("Latest release: unknown"));
            writeConfig(folder, settings);
            console.run("jalbedex reload");
            // Right after the reload the asynchronous check may not have finished, so the result
            // is still unknown and the next line polls for it.
            assertTrue(console.run("jalbedex info").contains("Latest release: unknown"));
            // The newest release, 1.0.0, equals the running version, so it is shown as up to date.
            assertTrue(latestRelease(console, "1.0.0 (up to date)"));
        }

        // A second server start reads the new list. isNewer compares part by part: 1 equals 1,
        // then 10 is greater than 0, so 1.10.0 counts as newer than 1.0.0.
        Files.writeString(releases, "1.10.0 http://127.0.0.1/JalbeDex-1.10.0.jar\n1.0.0 http://127.0.0.1/JalbeDex-1.0.0.jar\n");
        try (ServerConsole console = new ServerConsole(folder)) {
            console.run("jalbedex info");
            assertTrue(latestRelease(console, "1.10.0 Download: http://127.0.0.1/JalbeDex-1.10.0.jar"));
            console.run("op Alex");
            // An operator who joins is told of the newer release along with its download address.
            assertTrue(console.run("join Alex 203.0.113.3").contains("[to Alex]  [SSB] JalbeDex 1.10.0 is available. "
                    + "Download: http://127.0.0.1/JalbeDex-1.10.0.jar"));
            // A non-operator who joins gets no update message.
            assertFalse(console.run("join Bob 203.0.113.4").contains("[to Bob]"));

            // Even though the newer version is already known, switching the checker off stops the
            // message on the next join.
            writeConfig(folder, disabled);
            console.run("jalbedex reload");
            console.run("quit Alex");
            assertFalse(console.run("join Alex 203.0.113.3").contains("[to Alex]"));
        }
    }

    /** Asks info until the check has answered. */
    private static boolean latestRelease(ServerConsole console, String expected) throws Exception {
        // Polls up to 50 times, 100 ms apart, plus the time each run takes.
        for (int i = 0; i < 50; i++) {
            if (console.run("jalbedex info").contains("Latest release: " + expected)) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
