package org.jalbeDex.jalbeDex;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point and listener. It blocks configured names, IPs and UUIDs at login or by
 * transfer after join, hides server-list pings from blocked IPs, and can filter console lines that
 * mention them.
 */
public final class JalbeDex extends JavaPlugin implements Listener {

    // ── config ──
    private List<String> blockNames;
    private List<String> blockIps;
    private List<String> blockUuids;
    private boolean nameBlockEnabled;
    private boolean ipBlockEnabled;
    private boolean uuidBlockEnabled;
    private boolean transferEnabled;
    private String  transferHost;
    private int     transferPort;
    private boolean hidePingEnabled;
    private boolean suppressLogs;
    private boolean debugMode;
    private String  language;
    private AbstractFilter logFilter;
    private Messages messages;
    private boolean updateCheckerEnabled;

    // ── bypass flag: set to TRUE while runUnfiltered runs its task ──
    private final ThreadLocal<Boolean> bypassLogFilter =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    // ── derived ──
    private List<String> blockedKeywords = List.of();

    /**
     * Lowercased name, IP or UUID mapped to an expiry time in epoch milliseconds. It is written by
     * the login handlers and read by logging threads, hence the concurrent map.
     */
    private final Map<String, Long> recentlyBlocked = new ConcurrentHashMap<>();

    // ── sub-components ──
    private BlockListener blockListener;

    // ─────────────────────────────────────────────────────────────────────────
    // Lifecycle
    // ─────────────────────────────────────────────────────────────────────────

    @Override
    public void onEnable() {
        // Register commands
        CommandHandler ch = new CommandHandler(this);
        getCommand("jalbedex").setExecutor(ch);
        getCommand("jalbedex").setTabCompleter(ch);

        // reloadSettings reads the config, so the default file must exist first.
        saveDefaultConfig();
        getServer().getPluginManager().registerEvents(this, this);
        reloadSettings();

        // Settings are loaded before BlockListener is built and before its first scheduled run.
        blockListener = new BlockListener(this);
        getServer().getPluginManager().registerEvents(blockListener, this);

        // Periodic task: first run 30 seconds after startup, then every 6 hours (432000 ticks)
        getServer().getScheduler()
                .runTaskTimer(this, blockListener::runScheduledCheck,
                        30L * 20L,     // first run 30 seconds after startup
                        432000L);      // every 6 hours

        getLogger().info("[JalbeDex] Plugin is now enabled");
    }

    @Override
    public void onDisable() {
        uninstallLogFilter();
    }

    public void reloadSettings() {
        reloadConfig();

        nameBlockEnabled = getConfig().getBoolean("blocking.name.enabled",  true);
        blockNames       = getConfig().getStringList("blocking.name.list");

        ipBlockEnabled   = getConfig().getBoolean("blocking.ip.enabled",    true);
        blockIps         = getConfig().getStringList("blocking.ip.list");

        uuidBlockEnabled = getConfig().getBoolean("blocking.uuid.enabled",  true);
        blockUuids       = getConfig().getStringList("blocking.uuid.list");

        transferEnabled  = getConfig().getBoolean("transfer.enabled",       false);
        transferHost     = getConfig().getString("transfer.host",           "");
        transferPort     = getConfig().getInt("transfer.port",              25565);
        hidePingEnabled  = getConfig().getBoolean("hide-ping.enabled",      true);

        suppressLogs     = getConfig().getBoolean("suppress-logs.enabled",  true);
        debugMode        = getConfig().getBoolean("debug",                  false);
        language         = getConfig().getString("language",                "en_US");
        loadLanguage(language);
        updateCheckerEnabled = getConfig().getBoolean("update-checker.enabled", true);

        rebuildBlockedKeywords();
        // Removing first keeps at most one filter on the root logger across reloads, and turning
        // suppress-logs off takes effect without a restart.
        uninstallLogFilter();
        if (suppressLogs) installLogFilter();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Blocked-keyword cache
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Compile a set of all blocked names, IPs and UUIDs as lowercase strings.
     * Called on every settings reload.
     */
    private void rebuildBlockedKeywords() {
        Set<String> keywords = new LinkedHashSet<>();
        // Empty entries are skipped because every string contains the empty string, so one would
        // deny every console line. The set also drops duplicates across the three lists and keeps
        // their order.
        for (String s : blockNames) if (s != null && !s.isEmpty()) keywords.add(s.toLowerCase(Locale.ROOT));
        for (String s : blockIps)   if (s != null && !s.isEmpty()) keywords.add(s.toLowerCase(Locale.ROOT));
        for (String s : blockUuids) if (s != null && !s.isEmpty()) keywords.add(s.toLowerCase(Locale.ROOT));
        // The list is replaced as a whole, never changed in place.
        blockedKeywords = List.copyOf(keywords);
    }

    /**
     * Mark the name, IP, and UUID of a blocked player as "recently blocked" for
     * 30 seconds so the log filter also suppresses lines that mention them.
     */
    private void markRecentlyBlocked(String name, String ip, String uuid) {
        // Example: blocked at 1,000,000 ms gives expiry 1,030,000. Empty values are skipped for
        // the same reason as in the keyword cache.
        long expiry = System.currentTimeMillis() + 30_000L;
        for (String s : new String[]{name, ip, uuid}) {
            if (s != null && !s.isEmpty()) {
                recentlyBlocked.put(s.toLowerCase(Locale.ROOT), expiry);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Blocklist management (config read / write helpers)
    // ─────────────────────────────────────────────────────────────────────────

    public boolean addName(String name) {
        // Reads the list from the config, not blockNames, and drops empty entries. The duplicate
        // check is case-sensitive, so "Bot" and "bot" can both be stored.
        List<String> list = new ArrayList<>(getConfig().getStringList("blocking.name.list"));
        list.removeIf(String::isEmpty);
        if (list.contains(name)) return false;
        list.add(name);
        getConfig().set("blocking.name.list", list);
        saveConfig();
        // Saving and reloading rebuilds the keywords and the log filter, so the entry applies to
        // the next login and the next log line.
        reloadSettings();
        return true;
    }

    public boolean removeName(String name) {
        List<String> list = new ArrayList<>(getConfig().getStringList("blocking.name.list"));
        // Removes every entry equal ignoring case, unlike the exact check in addName.
        boolean removed = list.removeIf(n -> n.equalsIgnoreCase(name));
        if (!removed) return false;
        getConfig().set("blocking.name.list", list);
        saveConfig();
        reloadSettings();
        return true;
    }

    public boolean addIp(String ip) {
        List<String> list = new ArrayList<>(getConfig().getStringList("blocking.ip.list"));
        list.removeIf(String::isEmpty);
        // Exact string match, so the same address written another way is stored as a new entry.
        if (list.contains(ip)) return false;
        list.add(ip);
        getConfig().set("blocking.ip.list", list);
        saveConfig();
        reloadSettings();
        return true;
    }

    public boolean addUuid(String uuid) {
        List<String> list = new ArrayList<>(getConfig().getStringList("blocking.uuid.list"));
        list.removeIf(String::isEmpty);
        // Compares ignoring case, as isBlocked does for UUIDs.
        if (list.stream().anyMatch(u -> u.equalsIgnoreCase(uuid))) return false;
        list.add(uuid);
        getConfig().set("blocking.uuid.list", list);
        saveConfig();
        reloadSettings();
        return true;
    }

    public boolean removeUuid(String uuid) {
        List<String> list = new ArrayList<>(getConfig().getStringList("blocking.uuid.list"));
        boolean removed = list.removeIf(u -> u.equalsIgnoreCase(uuid));
        if (!removed) return false;
        getConfig().set("blocking.uuid.list", list);
        saveConfig();
        reloadSettings();
        return true;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Bypass log filter
    // ─────────────────────────────────────────────────────────────────────────

    public void runUnfiltered(Runnable runnable) {
        // Restoring the previous value instead of FALSE keeps an outer runUnfiltered call bypassed
        // after a nested one returns. The flag is per thread, so only lines logged on the calling
        // thread pass unfiltered.
        boolean prev = bypassLogFilter.get();
        bypassLogFilter.set(Boolean.TRUE);
        try { runnable.run(); }
        finally { bypassLogFilter.set(prev); }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Log filter (suppress identifying strings in console)
    // ─────────────────────────────────────────────────────────────────────────

    private void installLogFilter() {
        logFilter = new AbstractFilter() {
            private Result filterMessage(String loggerName, String message) {
                if (message == null) return Result.NEUTRAL;

                // Bypass mode: set while runUnfiltered runs a task
                if (bypassLogFilter.get()) return Result.NEUTRAL;

                // Always allow the plugin's own messages (loggerName check)
                if (loggerName != null && loggerName.contains("JalbeDex")) {
                    return Result.NEUTRAL;
                }

                // Always allow messages we are going to log ourselves
                if (message.contains("JalbeDex")) return Result.NEUTRAL;
                // "[SSB]" also matches the fallback text Messages returns for a missing key, so
                // those lines are never hidden.
                if (message.contains("[SSB]")) return Result.NEUTRAL;

                // Suppress any line that mentions a blocked name, IP or UUID
                String lowerMessage = message.toLowerCase(Locale.ROOT);
                // Substring match on lowercased text, so a short keyword such as "ab" hides every
                // line containing "ab", unrelated ones included. All three lists are used whatever
                // their enabled flags say.
                for (String keyword : blockedKeywords) {
                    if (lowerMessage.contains(keyword)) return Result.DENY;
                }

                // Also suppress lines mentioning a recently blocked name, IP or UUID
                if (isRecentlyBlocked(lowerMessage)) return Result.DENY;

                return Result.NEUTRAL;
            }

            @Override
            public Result filter(LogEvent event) {
                // Sees the fully formatted text, parameters included.
                return filterMessage(event.getLoggerName(), event.getMessage().getFormattedMessage());
            }

            @Override
            public Result filter(Logger logger, Level level, Marker marker,
                                 String msg, Object... params) {
                // Checks the pattern as passed. "{}" parameters are not substituted here, unlike
                // the LogEvent overload.
                return filterMessage(logger != null ? logger.getName() : null, msg);
            }

            @Override
            public Result filter(Logger logger, Level level, Marker marker,
                                 Object msg, Throwable t) {
                return filterMessage(logger != null ? logger.getName() : null,
                        msg != null ? msg.toString() : null);
            }

            @Override
            public Result filter(Logger logger, Level level, Marker marker,
                                 Message msg, Throwable t) {
                return filterMessage(logger != null ? logger.getName() : null,
                        msg != null ? msg.getFormattedMessage() : null);
            }
        };

        logFilter.start();
        // The cast needs Log4j Core as the logging backend. With another backend this throws
        // ClassCastException.
        LoggerContext ctx =
                (LoggerContext) LogManager.getContext(false);
        LoggerConfig root = ctx.getConfiguration().getRootLogger();
        root.addFilter(logFilter);
    }

    /** Returns true if this log message contains any name, IP or UUID that was recently blocked. */
    private boolean isRecentlyBlocked(String lowerMessage) {
        if (recentlyBlocked.isEmpty()) return false;
        long now = System.currentTimeMillis();
        // Expired entries are pruned only when a log line is checked. An entry whose expiry equals
        // now still matches.
        recentlyBlocked.values().removeIf(expiry -> expiry < now);
        for (String key : recentlyBlocked.keySet()) {
            if (lowerMessage.contains(key)) return true;
        }
        return false;
    }

    private void uninstallLogFilter() {
        // Does nothing when no filter is installed, so onDisable and every reload can call it
        // unconditionally.
        if (logFilter != null) {
            LoggerContext ctx =
                    (LoggerContext) LogManager.getContext(false);
            ctx.getConfiguration().getRootLogger().removeFilter(logFilter);
            logFilter.stop();
            logFilter = null;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Language loading
    // ─────────────────────────────────────────────────────────────────────────

    private void loadLanguage(String lang) {
        File langFolder = new File(getDataFolder(), "lang");
        if (!langFolder.exists()) langFolder.mkdirs();

        File langFile = new File(langFolder, lang + ".yml");
        // An existing file on disk is never overwritten, so user edits to it are kept.
        if (!langFile.exists()) {
            // Try to save bundled default
            if (getResource("lang/" + lang + ".yml") != null) {
                saveResource("lang/" + lang + ".yml", false);
            } else {
                // The language field keeps the requested name even though en_US is loaded.
                getLogger().warning("Language file '" + lang + ".yml' not found, falling back to en_US.");
                saveResource("lang/en_US.yml", false);
                langFile = new File(langFolder, "en_US.yml");
            }
        }

        YamlConfiguration langConfig = YamlConfiguration.loadConfiguration(langFile);
        // Load defaults from jar for missing keys
        InputStream defStream = getResource("lang/" + lang + ".yml");
        // Keys missing from the file fall back to the bundled file of the same language, otherwise
        // to bundled en_US.
        if (defStream == null) defStream = getResource("lang/en_US.yml");
        if (defStream != null) {
            YamlConfiguration def = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defStream, StandardCharsets.UTF_8));
            langConfig.setDefaults(def);
        }

        messages = new Messages(langConfig);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Blocking helpers
    // ─────────────────────────────────────────────────────────────────────────

    private boolean isBlocked(String name, String ip, String uuid) {
        // Names and IPs must match exactly, case included, while UUIDs compare ignoring case. Each
        // list applies only when its own flag is on.
        if (nameBlockEnabled && blockNames.contains(name))                  return true;
        if (ipBlockEnabled   && blockIps.contains(ip))                      return true;
        if (uuidBlockEnabled && blockUuids.stream().anyMatch(u -> u.equalsIgnoreCase(uuid))) return true;
        return false;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Event handlers
    // ─────────────────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onServerListPing(PaperServerListPingEvent event) {
        if (!hidePingEnabled) return;

        String ip = event.getAddress().getHostAddress();
        // Only hide-ping.enabled gates this, and the IP list is used even when IP blocking at
        // login is off.
        if (blockIps.contains(ip)) {
            if (debugMode) {
                getLogger().info(messages.format("debug-ping-blocked", Map.of("ip", ip)));
            }
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // With transfer on, blocked players get past pre-login and are handled in onJoin, where
        // the joined player can be transferred.
        if (transferEnabled) return; // delegate to onJoin

        String name = event.getName();
        String ip   = event.getAddress().getHostAddress();
        String uuid = event.getUniqueId().toString();

        if (isBlocked(name, ip, uuid)) {
            // Recorded so the log filter also hides lines about this connection for 30 seconds
            // after the lists change.
            markRecentlyBlocked(name, ip, uuid);
            if (debugMode) {
                getLogger().info(messages.format("debug-blocked", Map.of(
                        "name", name, "ip", ip, "uuid", uuid)));
            }
            // Runs on an async login thread. The kick carries an empty reason.
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, Component.empty());
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        if (!transferEnabled) return;

        Player p    = event.getPlayer();
        String name = p.getName();
        String uuid = p.getUniqueId().toString();
        // The address can be null, and the empty fallback is never recorded by
        // markRecentlyBlocked.
        String ip   = p.getAddress() != null
                ? p.getAddress().getAddress().getHostAddress() : "";

        if (isBlocked(name, ip, uuid)) {
            markRecentlyBlocked(name, ip, uuid);
            if (debugMode) {
                getLogger().info(messages.format("debug-transferred", Map.of(
                        "name", name, "ip", ip, "uuid", uuid,
                        "host", transferHost, "port", String.valueOf(transferPort))));
            }
            // Clears the join broadcast before the player is moved away.
            event.joinMessage(null);
            p.transfer(transferHost, transferPort);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Accessors
    // ─────────────────────────────────────────────────────────────────────────

    public Messages getMessages()          { return messages; }
    public List<String> getNameBlocklist() { return blockNames; }
    public List<String> getIpBlocklist()   { return blockIps; }
    public List<String> getUuidBlocklist() { return blockUuids; }
    public boolean isNameBlockEnabled()    { return nameBlockEnabled; }
    public boolean isIpBlockEnabled()      { return ipBlockEnabled; }
    public boolean isUuidBlockEnabled()    { return uuidBlockEnabled; }
    public boolean isTransferEnabled()     { return transferEnabled; }
    public String  getTransferHost()       { return transferHost; }
    public int     getTransferPort()       { return transferPort; }
    public boolean isHidePingEnabled()     { return hidePingEnabled; }
    public boolean isSuppressLogs()        { return suppressLogs; }
    public boolean isDebugMode()           { return debugMode; }
    public String  getLanguage()           { return language; }
    public boolean isUpdateCheckerEnabled() { return updateCheckerEnabled; }
    public BlockListener getBlockListener() { return blockListener; }
}
