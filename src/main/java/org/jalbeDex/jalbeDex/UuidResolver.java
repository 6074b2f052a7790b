package org.jalbeDex.jalbeDex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class UuidResolver {

    private final JalbeDex plugin;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();

    public UuidResolver(JalbeDex plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns false when the callback already ran from the online player, the cache or the
     * offline-mode UUID. Returns true when a web lookup is queued, and the callback later runs on
     * the main thread, possibly with null.
     */
    public boolean resolveUuid(String name, Consumer<UUID> callback) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) { callback.accept(online.getUniqueId()); return false; }

        OfflinePlayer cached = Bukkit.getOfflinePlayerIfCached(name);
        if (cached != null) { callback.accept(cached.getUniqueId()); return false; }

        if (!Bukkit.getOnlineMode()) {
            // Offline-mode servers use a name-based UUID of "OfflinePlayer:" plus the name, so
            // this matches the UUID such a server assigns.
            callback.accept(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
            return false;
        }

        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            UUID uuid = fetchMojangUuid(name);
            // Goes back to the main thread so the callback may use the Bukkit API.
            plugin.getServer().getScheduler().runTask(plugin, () -> callback.accept(uuid));
        });
        return true;
    }

    private UUID fetchMojangUuid(String name) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(String.format(plugin.getConfig().getString("uuid-lookup.url",
                            "https://api.mojang.com/users/profiles/minecraft/%s"),
                            URLEncoder.encode(name, StandardCharsets.UTF_8))))
                    .header("User-Agent", "JalbeDex/" + plugin.getDescription().getVersion())
                    .timeout(Duration.ofSeconds(10))
                    .GET().build();

            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, or an empty body, yields null without parsing.
            if (response.statusCode() == 200 && response.body() != null && !response.body().isBlank()) {
                JsonObject json = JsonParser.parseString(response.body()).getAsJsonObject();
                if (json.has("id")) return parseUuid(json.get("id").getAsString());
            } else if (plugin.isDebugMode()) {
                plugin.getLogger().warning("[NameResolver] Mojang API returned HTTP "
                        + response.statusCode() + " for " + name);
            }
        } catch (Exception e) {
            // Network, timeout and JSON errors all end as null, with details logged only in debug
            // mode.
            if (plugin.isDebugMode())
                plugin.getLogger().warning("[NameResolver] Lookup failed for " + name + ": " + e.getMessage());
        }
        return null;
    }

    private static UUID parseUuid(String raw) {
        try {
            if (raw.indexOf('-') >= 0) return UUID.fromString(raw);
            if (raw.length() != 32) return null;
            // The id has no dashes, so the 32 characters are split 8-4-4-4-12 at offsets 8, 12, 16
            // and 20.
            return UUID.fromString(raw.substring(0, 8)  + "-"   + raw.substring(8, 12)  + "-"
                                 + raw.substring(12, 16) + "-"  + raw.substring(16, 20) + "-"
                                 + raw.substring(20));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
