// Stand-in for the Paper server, not the real one (see README): it loads the plugins, runs the
// console, the scheduler and simulated players, and logs through Log4j Core as a server does.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer {

    private static final Logger LOG = LogManager.getLogger("Server");
    private static final PlainTextComponentSerializer PLAIN = PlainTextComponentSerializer.plainText();
    private static StandInServer instance;

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    /** Online players and every player that ever got in, by lowercased name. */
    private final Map<String, SimulatedPlayer> online = new ConcurrentHashMap<>();
    private final Map<String, SimulatedPlayer> known = new ConcurrentHashMap<>();
    /**
     * Operators are kept in memory only and are lost when the server stops, unlike a real server,
     * which stores them.
     */
    private final Set<String> operators = ConcurrentHashMap.newKeySet();
    private boolean onlineMode = true;
    private volatile boolean running = true;

    /** Console messages are console lines: plain text through Log4j, on the calling thread. */
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) { LOG.info(message); }

        @Override
        public void sendMessage(Component message) { LOG.info(PLAIN.serialize(message)); }
    };

    public static StandInServer get() { return instance; }

    public static void main(String[] args) throws Exception {
        instance = new StandInServer();
        instance.run();
        System.exit(0);
    }

    private void run() throws Exception {
        File properties = new File("server.properties");
        if (properties.exists()) {
            Properties values = new Properties();
            try (FileReader reader = new FileReader(properties, StandardCharsets.UTF_8)) { values.load(reader); }
            onlineMode = Boolean.parseBoolean(values.getProperty("online-mode", "true"));
        }
        LOG.info("Starting stand-in Paper server (online-mode=" + onlineMode + ")");
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars != null) {
            // Plugins load and enable one by one in jar-name order, with none of the dependency
            // ordering a real server applies.
            Arrays.sort(jars);
            for (File jar : jars) loadPlugin(jar);
        }
        LOG.info("Done! Type \"stop\" to stop the server.");

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    scheduler.runTask(null, () -> dispatchConsole(command));
                }
            } catch (IOException ignored) { }
            scheduler.runTask(null, () -> running = false);
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();

        while (running) {
            scheduler.tick();
            Thread.sleep(50);
        }
        LOG.info("Stopping the server");
        for (JavaPlugin plugin : plugins) {
            LOG.info("Disabling " + plugin.getDataFolder().getName());
            plugin.onDisable();
        }
        // Players here are only logged as disconnected, with no quit events.
        for (SimulatedPlayer player : online.values()) LOG.info(player.name + " lost connection: Server closed");
    }

    private void loadPlugin(File jar) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        String name = String.valueOf(description.get("name"));
        String version = String.valueOf(description.get("version"));
        Object declared = description.get("commands");
        if (declared instanceof Map<?, ?> map) {
            for (Object command : map.keySet()) {
                // Aliases and other settings of a command in plugin.yml are ignored here.
                commands.put(command.toString().toLowerCase(), new PluginCommand());
            }
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.init(this, name, version, loader);
        LOG.info("Enabling " + name + " v" + version);
        plugin.onEnable();
        plugins.add(plugin);
    }

    private void dispatchConsole(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "" -> { }
                case "stop" -> running = false;
                case "tab" -> {
                    // Completions are shown by the console itself, not logged.
                    System.out.println("Completions: " + complete(console, line.stripLeading().substring(4)));
                }
                case "join" -> join(words[1], words[2], words.length > 3 ? UUID.fromString(words[3]) : null);
                case "quit" -> {
                    // No quit event is fired here, unlike Paper, which fires PlayerQuitEvent when
                    // a player leaves.
                    SimulatedPlayer player = online.remove(words[1].toLowerCase());
                    if (player != null) LOG.info(player.name + " left the game");
                }
                case "ping" -> {
                    PaperServerListPingEvent event = new PaperServerListPingEvent(InetAddress.getByName(words[1]));
                    pluginManager.callEvent(event);
                    if (event.isCancelled()) {
                        LOG.info("Sent no answer to a server-list ping");
                    } else {
                        LOG.info("Answered the server-list ping from /" + words[1] + ": " + online.size() + " players online");
                    }
                }
                case "op" -> {
                    operators.add(words[1].toLowerCase());
                    LOG.info("Made " + words[1] + " a server operator");
                }
                case "deop" -> {
                    operators.remove(words[1].toLowerCase());
                    LOG.info("Made " + words[1] + " no longer a server operator");
                }
                case "as" -> {
                    SimulatedPlayer player = online.get(words[1].toLowerCase());
                    String typed = line.stripLeading().split("\\s+", 3)[2];
                    if (player == null) LOG.info("No player " + words[1] + " is online");
                    else if (typed.startsWith("tab ")) player.sendMessage("Completions: " + complete(player, typed.substring(4)));
                    else if (!runCommand(player, typed)) player.sendMessage("Unknown command: " + typed);
                }
                default -> {
                    if (!runCommand(console, line.trim())) LOG.info("Unknown command: " + line.trim());
                }
            }
        } catch (Exception e) {
            LOG.error("Error on console line \"" + line + "\"", e);
        }
    }

    private String complete(CommandSender sender, String typed) {
        String[] parts = typed.split(" ", -1);
        PluginCommand command = commands.get(parts[0].toLowerCase());
        List<String> completions = command == null ? List.of()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        return String.join(", ", completions);
    }

    private boolean runCommand(CommandSender sender, String line) {
        String[] parts = line.split(" ");
        PluginCommand command = commands.get(parts[0].toLowerCase());
        // A command whose executor returns false is reported by the callers as unknown, where
        // Bukkit sends the command's usage text if it has one.
        return command != null && command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** A player connects: pre-login off the main thread, then the join on the main thread. */
    private void join(String name, String ip, UUID uuid) throws Exception {
        // The UUID comes from the console line, or else is the offline-mode one even with
        // online-mode on, where a real server in online mode gets it from authentication.
        UUID id = uuid != null ? uuid : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        LOG.info("UUID of player " + name + " is " + id);
        InetAddress address = InetAddress.getByName(ip);
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, address, id);
        Thread login = new Thread(() -> pluginManager.callEvent(preLogin), "User Authenticator");
        login.start();
        login.join();
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            LOG.info(name + " (/" + ip + ") lost connection: " + PLAIN.serialize(preLogin.kickMessage()));
            return;
        }
        // Every player gets port 50000 here, where a real connection carries the client's own
        // port.
        SimulatedPlayer player = new SimulatedPlayer(name, id, new InetSocketAddress(address, 50000));
        online.put(name.toLowerCase(), player);
        known.put(name.toLowerCase(), player);
        LOG.info(name + "[/" + ip + ":50000] logged in");
        PlayerJoinEvent event = new PlayerJoinEvent(player, Component.text(name + " joined the game"));
        pluginManager.callEvent(event);
        if (event.joinMessage() != null) LOG.info(PLAIN.serialize(event.joinMessage()));
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }
    public boolean getOnlineMode() { return onlineMode; }
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(online.values()); }

    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase());
    }

    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return known.get(name.toLowerCase());
    }

    /** A player the server has not seen has no name. */
    public OfflinePlayer getOfflinePlayer(UUID uuid) {
        // Only players who got in since this start are found, so others have a null name, while a
        // real server also knows players it saw before.
        for (SimulatedPlayer player : known.values()) if (player.id.equals(uuid)) return player;
        return new OfflinePlayer() {
            @Override
            public UUID getUniqueId() { return uuid; }

            @Override
            public String getName() { return null; }
        };
    }

    /** A connected player; what is sent to it goes to standard output, not to the console log. */
    private final class SimulatedPlayer implements Player {

        private final String name;
        private final UUID id;
        private final InetSocketAddress address;

        SimulatedPlayer(String name, UUID id, InetSocketAddress address) {
            this.name = name;
            this.id = id;
            this.address = address;
        }

        @Override public String getName() { return name; }
        @Override public UUID getUniqueId() { return id; }
        @Override public InetSocketAddress getAddress() { return address; }
        @Override public boolean isOp() { return operators.contains(name.toLowerCase()); }
        @Override public void sendMessage(String message) { System.out.println("[to " + name + "] " + message); }
        @Override public void sendMessage(Component message) { sendMessage(PLAIN.serialize(message)); }

        @Override
        public void transfer(String host, int port) {
            // The player is only dropped from the online players and logged, with no quit event
            // such as Paper fires when a transferred client leaves.
            online.remove(name.toLowerCase());
            LOG.info(name + " was transferred to " + host + ":" + port);
        }
    }
}
