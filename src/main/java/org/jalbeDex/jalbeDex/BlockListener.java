package org.jalbeDex.jalbeDex;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Update checker. Reads the newest release from the release list at update-checker.url and tells
 * operators who join when it is newer than the running version.
 */
public final class BlockListener implements Listener {

    private final JalbeDex plugin;
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10)).build();
    // Written by the check thread, download address first, and read on the main thread.
    private volatile String latestVersion;
    private volatile String downloadUrl;

    public BlockListener(JalbeDex plugin) {
        this.plugin = plugin;
    }

    /** The newest release's version, or null until a check has succeeded. */
    public String getLatestVersion() {
        return latestVersion;
    }

    public void runScheduledCheck() {
        requestCheck();
    }

    /** Starts a check off the main thread while the update checker is enabled. */
    public void requestCheck() {
        if (!plugin.isUpdateCheckerEnabled()) return;
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this::check);
    }

    private void check() {
        String url = plugin.getConfig().getString("update-checker.url",
                "https://api.modrinth.com/v2/project/jalbedex/version");
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("User-Agent", "JalbeDex/" + plugin.getDescription().getVersion())
                    .timeout(Duration.ofSeconds(10))
                    .GET().build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
            // The list is newest first; a failed check leaves the last result.
            JsonObject newest = JsonParser.parseString(response.body()).getAsJsonArray().get(0).getAsJsonObject();
            downloadUrl = newest.getAsJsonArray("files").get(0).getAsJsonObject().get("url").getAsString();
            latestVersion = newest.get("version_number").getAsString();
        } catch (Exception e) {
            if (plugin.isDebugMode())
                plugin.getLogger().warning("[UpdateChecker] Check failed for " + url + ": " + e.getMessage());
        }
    }

    /** Null unless a release newer than this one is known, else a text that opens its download. */
    public Component getUpdateComponent() {
        String version = latestVersion;
        if (version == null || !isNewer(version, plugin.getDescription().getVersion())) return null;
        return Component.text(plugin.getMessages().format("update-link", Map.of("url", downloadUrl)), NamedTextColor.AQUA)
                .clickEvent(ClickEvent.openUrl(downloadUrl));
    }

    /** Compares the numbers of two versions in order, so "1.10.0" is newer than "1.9.2". */
    private static boolean isNewer(String candidate, String current) {
        String[] a = candidate.replaceFirst("^\\D+", "").split("\\D+");
        String[] b = current.replaceFirst("^\\D+", "").split("\\D+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            long x = i < a.length && !a[i].isEmpty() ? Long.parseLong(a[i]) : 0;
            long y = i < b.length && !b[i].isEmpty() ? Long.parseLong(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Component link = getUpdateComponent();
        if (!player.isOp() || !plugin.isUpdateCheckerEnabled() || link == null) return;
        player.sendMessage(CommandHandler.prefixedMessage(
                plugin.getMessages().format("update-available", Map.of("version", latestVersion)), NamedTextColor.YELLOW)
                .append(Component.space()).append(link));
    }
}
