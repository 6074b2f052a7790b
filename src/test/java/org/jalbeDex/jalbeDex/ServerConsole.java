package org.jalbeDex.jalbeDex;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in Paper server in a folder, with the built plugin jar in its plugins/ folder, and
 * talks to its console as a server owner would.
 */
final class ServerConsole implements AutoCloseable {

    /** Keeps tests from asking the real release list. */
    static final String NO_UPDATES = "update-checker:\n  enabled: false\n";

    private final Process process;
    private final Writer input;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();
    private final Thread reader;
    private int markers;
    /** What the server printed while starting. */
    final String startup;

    ServerConsole(Path folder) throws IOException {
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("JalbeDex.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-jar", System.getProperty("standin.jar"))
                .directory(folder.toFile()).redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                lines.lines().forEach(output::add);
            } catch (IOException | UncheckedIOException closed) {
                // The server is gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
        startup = await("Done!");
    }

    /** Writes plugins/JalbeDex/config.yml; keys it leaves out come from the bundled file. */
    static void writeConfig(Path folder, String yaml) throws IOException {
        Path file = folder.resolve("plugins/JalbeDex/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, yaml);
    }

    void send(String line) throws IOException {
        input.write(line + "\n");
        input.flush();
    }

    /** Everything printed until a line containing the text, that line included. */
    String await(String text) throws IOException {
        StringBuilder seen = new StringBuilder();
        try {
            for (String line; (line = output.poll(15, TimeUnit.SECONDS)) != null; ) {
                seen.append(line).append('\n');
                if (line.contains(text)) return seen.toString();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return fail("No line with \"" + text + "\" in:\n" + seen);
    }

    /** Types a console line and returns everything it printed on the main thread. */
    String run(String line) throws IOException {
        send(line);
        String marker = "marker-" + ++markers;
        send(marker);
        return await("Unknown command: " + marker);
    }

    /** Types "stop" and returns everything printed until the server exited. */
    String stop() throws IOException, InterruptedException {
        send("stop");
        if (!process.waitFor(15, TimeUnit.SECONDS)) fail("The server did not stop");
        reader.join(5000);
        return String.join("\n", output);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
