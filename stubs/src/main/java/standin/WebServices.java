// Stand-in for the two web services JalbeDex asks, not the real ones (see README): the player
// profile lookup and the release list, each answer computed from a data file read at every request.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class WebServices {

    private static final String PROFILES = "/users/profiles/minecraft/";

    /** Arguments: port (0 for any free one), profiles file, releases file. */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("Listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * GET /users/profiles/minecraft/NAME answers {"id", "name"} for a "name uuid" line of the
     * profiles file (name ignoring case), else 404. GET /releases answers the release list built
     * from the "version download-address" lines of the releases file, newest first as listed.
     */
    public static HttpServer start(int port, Path profiles, Path releases) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PROFILES, exchange -> {
            String name = exchange.getRequestURI().getPath().substring(PROFILES.length());
            for (String[] row : rows(profiles)) {
                if (row[0].equalsIgnoreCase(name)) {
                    JsonObject profile = new JsonObject();
                    profile.addProperty("id", row[1].replace("-", ""));
                    profile.addProperty("name", row[0]);
                    reply(exchange, 200, profile.toString());
                    return;
                }
            }
            reply(exchange, 404, "");
        });
        server.createContext("/releases", exchange -> {
            JsonArray list = new JsonArray();
            for (String[] row : rows(releases)) {
                JsonObject file = new JsonObject();
                file.addProperty("url", row[1]);
                JsonArray files = new JsonArray();
                files.add(file);
                JsonObject release = new JsonObject();
                release.addProperty("version_number", row[0]);
                release.add("files", files);
                list.add(release);
            }
            reply(exchange, 200, list.toString());
        });
        server.start();
        return server;
    }

    private static List<String[]> rows(Path file) throws IOException {
        return Files.readAllLines(file).stream().map(String::trim).filter(line -> !line.isEmpty())
                .map(line -> line.split("\\s+")).filter(row -> row.length >= 2).toList();
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
