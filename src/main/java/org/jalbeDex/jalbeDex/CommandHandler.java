/*
 * Implements an administrative command that lets the console or server operators reload settings,
 * show a status summary, and add or remove entries in three blocklists keyed by player name, IPv4
 * address and UUID. Each invocation is checked for operator rights, dispatched on its first
 * argument, and run inside plugin.runUnfiltered. List edits go through the plugin's add and remove
 * methods, except IP pardons, which edit the stored configuration list directly. UUID bans and
 * pardons first resolve the name through a UuidResolver and finish in a callback. Every reply is
 * built as an Adventure component, and tab completion offers subcommands and candidate values
 * filtered by prefix.
 */
package org.jalbeDex.jalbeDex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Registered as both executor and tab completer, so the operator check is repeated in each entry
 * point.
 */
public final class CommandHandler implements CommandExecutor, TabCompleter {

    private static final Pattern ipPattern =
        Pattern.compile("^(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)){3}$");
    /**
     * Accepts 1 to 16 letters, digits or underscores; it is applied before banning by name and
     * before both UUID lookups.
     */
    private static final Pattern namePattern =
        Pattern.compile("^[A-Za-z0-9_]{1,16}$");

    private final JalbeDex plugin;
    /**
     * Built once per handler and shared by the ban-uuid and pardon-uuid branches.
     */
    private final UuidResolver uuidResolver;

    public CommandHandler(JalbeDex plugin) {
        this.plugin = plugin;
        this.uuidResolver = new UuidResolver(plugin);
    }

    /**
     * Always returns true, so Bukkit never falls back to a usage string of its own; bad input gets
     * the "usage" message from sendUsage instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // Only player senders are checked here, so the console and any other non-player sender
        // pass straight through; a non-op player gets "no-permission" and nothing else runs.
        if (sender instanceof Player p && !p.isOp()) {
            sender.sendMessage(plugin.getMessages().getMessage("no-permission"));
            return true;
        }

        // With no subcommand there is nothing to dispatch, so usage is sent and args[0] is never
        // read on an empty array.
        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // The whole dispatch, including every reply, is executed through plugin.runUnfiltered; the
        // subcommand name is lower-cased, so "RELOAD" and "reload" take the same branch.
        plugin.runUnfiltered(() -> {
            switch (args[0].toLowerCase()) {
                case "reload" -> {
                    // Extra arguments are refused rather than ignored, and the same exact-count
                    // check guards every branch.
                    if (args.length != 1) { sendUsage(sender); return; }
                    // Every value is captured before reloadSettings so each can be compared with
                    // its reloaded counterpart; the lists are copied so the snapshot does not
                    // depend on whichever list object the getters return.
                    List<String> oldNames = new ArrayList<>(plugin.getNameBlocklist());
                    List<String> oldIps = new ArrayList<>(plugin.getIpBlocklist());
                    List<String> oldUuids = new ArrayList<>(plugin.getUuidBlocklist());
                    boolean oldNameEnabled = plugin.isNameBlockEnabled();
                    boolean oldIpEnabled = plugin.isIpBlockEnabled();
                    boolean oldUuidEnabled = plugin.isUuidBlockEnabled();
                    boolean oldTransferEnabled = plugin.isTransferEnabled();
                    String oldTransferHost = plugin.getTransferHost();
                    int oldTransferPort = plugin.getTransferPort();
                    boolean oldHidePingEnabled = plugin.isHidePingEnabled();
                    boolean oldSuppressLogs = plugin.isSuppressLogs();
                    boolean oldDebugMode = plugin.isDebugMode();
                    String oldLanguage = plugin.getLanguage();
                    boolean oldUpdateCheckerEnabled = plugin.isUpdateCheckerEnabled();
                    // The reload must happen after the snapshot and before any of the comparisons
                    // below, or every line would report no change.
                    plugin.reloadSettings();
                    // The summary is framed by separator lines, with the header between the first
                    // two and the change lines between the second and the last.
                    sender.sendMessage(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.DARK_GRAY));
                    sender.sendMessage(Component.text(" [SSB] ", NamedTextColor.GOLD)
                        .append(Component.text(plugin.getMessages().getMessage("config-reloaded"), NamedTextColor.GREEN)
                            .decoration(TextDecoration.BOLD, true)));
                    sender.sendMessage(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.DARK_GRAY));
                    // Scalar settings go through sendValueChange and lists through
                    // sendListChanges, each labelled with its configuration key so the operator
                    // can see exactly which key moved.
                    sendValueChange(sender, "blocking.name.enabled", String.valueOf(oldNameEnabled), String.valueOf(plugin.isNameBlockEnabled()));
                    sendListChanges(sender, "blocking.name.list", oldNames, plugin.getNameBlocklist());
                    sendValueChange(sender, "blocking.ip.enabled", String.valueOf(oldIpEnabled), String.valueOf(plugin.isIpBlockEnabled()));
                    sendListChanges(sender, "blocking.ip.list", oldIps, plugin.getIpBlocklist());
                    sendValueChange(sender, "blocking.uuid.enabled", String.valueOf(oldUuidEnabled), String.valueOf(plugin.isUuidBlockEnabled()));
                    sendListChanges(sender, "blocking.uuid.list", oldUuids, plugin.getUuidBlocklist());
                    sendValueChange(sender, "transfer.enabled", String.valueOf(oldTransferEnabled), String.valueOf(plugin.isTransferEnabled()));
                    sendValueChange(sender, "transfer.host", oldTransferHost, plugin.getTransferHost());
                    sendValueChange(sender, "transfer.port", String.valueOf(oldTransferPort), String.valueOf(plugin.getTransferPort()));
                    sendValueChange(sender, "hide-ping.enabled", String.valueOf(oldHidePingEnabled), String.valueOf(plugin.isHidePingEnabled()));
                    sendValueChange(sender, "suppress-logs.enabled", String.valueOf(oldSuppressLogs), String.valueOf(plugin.isSuppressLogs()));
                    sendValueChange(sender, "debug", String.valueOf(oldDebugMode), String.valueOf(plugin.isDebugMode()));
                    sendValueChange(sender, "language", oldLanguage, plugin.getLanguage());
                    sendValueChange(sender, "update-checker.enabled", String.valueOf(oldUpdateCheckerEnabled), String.valueOf(plugin.isUpdateCheckerEnabled()));
                    sender.sendMessage(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.DARK_GRAY));
                }
                case "info" -> {
                    if (args.length != 1) {
                        sendUsage(sender);
                        return;
                    }

                    // The info report uses the same framed layout as reload, with one labelled
                    // line per setting from sendLabeledComponent.
                    Messages messages = plugin.getMessages();
                    sender.sendMessage(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.DARK_GRAY));
                    sender.sendMessage(Component.text(" [SSB] ", NamedTextColor.GOLD)
                        .append(Component.text(messages.getMessage("info-header"), NamedTextColor.GREEN)
                            .decoration(TextDecoration.BOLD, true)));
                    sender.sendMessage(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.DARK_GRAY));
                    sendLabeledComponent(sender, messages.getMessage("info-version"),
                        Component.text(plugin.getDescription().getVersion(), NamedTextColor.WHITE));
                    // The latest-version line draws on the block listener's cached update-check
                    // result and is built in one of three ways.
                    BlockListener bl = plugin.getBlockListener();
                    String version = bl.getLatestVersion();
                    Component latest;
                    if (version == null) {
                        // No result yet: trigger a check and report the version as unknown
                        bl.requestCheck();
                        latest = Component.text(
                            plugin.getMessages().getMessage("info-latest-unknown"), NamedTextColor.GRAY);
                    } else {
                        // When a version is known, a null update component is treated as up to
                        // date, giving a white version with a green note.
                        Component link = bl.getUpdateComponent();
                        if (link == null) {
                            latest = Component.text(version, NamedTextColor.WHITE)
                                .append(Component.text(" (" + plugin.getMessages().getMessage("info-up-to-date") + ")", NamedTextColor.GREEN));
                        } else {
                            latest = Component.text(version, NamedTextColor.YELLOW)
                                .append(Component.space())
                                .append(link);
                        }
                    }
                    sendLabeledComponent(sender, messages.getMessage("info-latest"), latest);
                    sendLabeledComponent(sender, messages.getMessage("info-language"),
                        Component.text(plugin.getLanguage(), NamedTextColor.WHITE));
                    sendLabeledComponent(sender, messages.getMessage("info-blocked-names"),
                        describeBlockList(plugin.getNameBlocklist(), plugin.isNameBlockEnabled()));
                    sendLabeledComponent(sender, messages.getMessage("info-blocked-ips"),
                        describeBlockList(plugin.getIpBlocklist(), plugin.isIpBlockEnabled()));
                    sendLabeledComponent(sender, messages.getMessage("info-blocked-uuids"),
                        describeBlockList(plugin.getUuidBlocklist(), plugin.isUuidBlockEnabled()));
                    // Transfer shows the host and port in green, for example
                    // "lobby.example:25565", only when enabled; otherwise it shows the localized
                    // disabled text.
                    sendLabeledComponent(sender, messages.getMessage("info-transfer"),
                        plugin.isTransferEnabled()
                            ? Component.text(plugin.getTransferHost() + ":" + plugin.getTransferPort(), NamedTextColor.GREEN)
                            : describeEnabled(false));
                    sendLabeledComponent(sender, messages.getMessage("info-hide-ping"), describeEnabled(plugin.isHidePingEnabled()));
                    sendLabeledComponent(sender, messages.getMessage("info-suppress-logs"), describeEnabled(plugin.isSuppressLogs()));
                    sendLabeledComponent(sender, messages.getMessage("info-update-checker"), describeEnabled(plugin.isUpdateCheckerEnabled()));
                    sendLabeledComponent(sender, messages.getMessage("info-debug"), describeEnabled(plugin.isDebugMode()));
                    sender.sendMessage(Component.text("\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501\u2501", NamedTextColor.DARK_GRAY));
                }
                case "ban" -> {
                    // The name is validated against namePattern before any change, so "bad-name"
                    // or a 17-character name is refused in red without touching the list.
                    if (args.length != 2) { sendUsage(sender); return; }
                    String name = args[1];
                    if (!namePattern.matcher(name).matches()) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("invalid-name", Map.of("name", name)), NamedTextColor.RED));
                        return;
                    }
                    // addName returning false is taken to mean the name was already present, so a
                    // duplicate ban produces a yellow notice instead of a second entry.
                    if (plugin.addName(name)) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("banned-name", Map.of("name", name)), NamedTextColor.GREEN));
                        // The entry is still stored while name blocking is turned off, and the
                        // operator is warned that the toggle is off.
                        if (!plugin.isNameBlockEnabled()) {
                            sender.sendMessage(prefixedMessage(plugin.getMessages().getMessage("name-blocking-disabled-warning"), NamedTextColor.YELLOW));
                        }
                    } else {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("already-banned-name", Map.of("name", name)), NamedTextColor.YELLOW));
                    }
                }
                case "pardon" -> {
                    if (args.length != 2) { sendUsage(sender); return; }
                    String name = args[1];
                    // Pardon does not validate against namePattern, so any single argument is
                    // passed to removeName and its boolean result picks the success or not-banned
                    // reply.
                    if (plugin.removeName(name)) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("pardoned-name", Map.of("name", name)), NamedTextColor.GREEN));
                    } else {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("not-banned-name", Map.of("name", name)), NamedTextColor.YELLOW));
                    }
                }
                case "ban-ip" -> {
                    if (args.length != 2) { sendUsage(sender); return; }
                    String ip = args[1];
                    // Only well-formed IPv4 text reaches addIp; IPv6 or hostnames get the
                    // invalid-ip message.
                    if (!ipPattern.matcher(ip).matches()) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("invalid-ip", Map.of("ip", ip)), NamedTextColor.RED));
                        return;
                    }
                    // As with names, false from addIp is reported as already banned, and a
                    // successful add warns if IP blocking is off.
                    if (plugin.addIp(ip)) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("banned-ip", Map.of("ip", ip)), NamedTextColor.GREEN));
                        if (!plugin.isIpBlockEnabled()) {
                            sender.sendMessage(prefixedMessage(plugin.getMessages().getMessage("ip-blocking-disabled-warning"), NamedTextColor.YELLOW));
                        }
                    } else {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("already-banned-ip", Map.of("ip", ip)), NamedTextColor.YELLOW));
                    }
                }
                case "pardon-ip" -> {
                    if (args.length != 2) { sendUsage(sender); return; }
                    String ip = args[1];
                    // Remove the address from the stored list and reload the settings if it was present
                    List<String> ips = new ArrayList<>(plugin.getConfig().getStringList("blocking.ip.list"));
                    if (ips.remove(ip)) {
                        // The edited list is written back, saved to disk, and then reloadSettings
                        // is called so the plugin's loaded IP list picks up the removal.
                        plugin.getConfig().set("blocking.ip.list", ips);
                        plugin.saveConfig();
                        plugin.reloadSettings();
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("pardoned-ip", Map.of("ip", ip)), NamedTextColor.GREEN));
                    } else {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("not-banned-ip", Map.of("ip", ip)), NamedTextColor.YELLOW));
                    }
                }
                case "ban-uuid" -> {
                    if (args.length != 2) { sendUsage(sender); return; }
                    String name = args[1];
                    if (!namePattern.matcher(name).matches()) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("invalid-name", Map.of("name", name)), NamedTextColor.RED));
                        return;
                    }
                    // resolveUuid returns whether a lookup was started; the callback receives the
                    // resolved UUID, or null, which is reported as a failed lookup.
                    boolean lookupStarted = uuidResolver.resolveUuid(name, uuid -> {
                        // The callback may run after the outer runUnfiltered call has already
                        // returned, so its replies are wrapped in runUnfiltered again.
                        plugin.runUnfiltered(() -> {
                            if (uuid == null) {
                                sender.sendMessage(prefixedMessage(plugin.getMessages().format("uuid-lookup-failed", Map.of("name", name)), NamedTextColor.RED));
                                return;
                            }
                            // The blocklist stores the UUID's standard string form, which is the
                            // same form pardon-uuid removes and resolveBannedUuidNames parses.
                            String uuidStr = uuid.toString();
                            if (plugin.addUuid(uuidStr)) {
                                sender.sendMessage(prefixedMessage(plugin.getMessages().format("banned-uuid", Map.of("name", name, "uuid", uuidStr)), NamedTextColor.GREEN));
                                if (!plugin.isUuidBlockEnabled()) {
                                    sender.sendMessage(prefixedMessage(plugin.getMessages().getMessage("uuid-blocking-disabled-warning"), NamedTextColor.YELLOW));
                                }
                            } else {
                                sender.sendMessage(prefixedMessage(
                                    plugin.getMessages().format("already-banned-uuid", Map.of("name", name, "uuid", uuidStr)),
                                    NamedTextColor.YELLOW));
                            }
                        });
                    });
                    // The resolving notice is sent only when a lookup was actually started; the
                    // callback's own reply follows separately.
                    if (lookupStarted) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("resolving-uuid", Map.of("name", name)), NamedTextColor.GRAY));
                    }
                }
                case "pardon-uuid" -> {
                    if (args.length != 2) { sendUsage(sender); return; }
                    String name = args[1];
                    if (!namePattern.matcher(name).matches()) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("invalid-name", Map.of("name", name)), NamedTextColor.RED));
                        return;
                    }
                    // Pardoning by UUID also needs a lookup, since the stored entry is the UUID
                    // string rather than the name the operator typed.
                    boolean lookupStarted = uuidResolver.resolveUuid(name, uuid -> {
                        plugin.runUnfiltered(() -> {
                            if (uuid == null) {
                                sender.sendMessage(prefixedMessage(plugin.getMessages().format("uuid-lookup-failed", Map.of("name", name)), NamedTextColor.RED));
                                return;
                            }
                            String uuidStr = uuid.toString();
                            // removeUuid's boolean result chooses between the pardoned reply and
                            // the not-banned reply, both naming the player and the UUID.
                            if (plugin.removeUuid(uuidStr)) {
                                sender.sendMessage(prefixedMessage(plugin.getMessages().format("pardoned-uuid", Map.of("name", name, "uuid", uuidStr)), NamedTextColor.GREEN));
                            } else {
                                sender.sendMessage(prefixedMessage(
                                    plugin.getMessages().format("not-banned-uuid", Map.of("name", name, "uuid", uuidStr)),
                                    NamedTextColor.YELLOW));
                            }
                        });
                    });
                    if (lookupStarted) {
                        sender.sendMessage(prefixedMessage(plugin.getMessages().format("resolving-uuid", Map.of("name", name)), NamedTextColor.GRAY));
                    }
                }
                // Unknown subcommands fall back to the usage message.
                default -> sendUsage(sender);
            }
        });
        return true;
    }

    /**
     * Produces text such as "2 (enabled)". Null and empty entries are excluded from the count, so
     * ["a", "", null, "b"] counts as 2.
     */
    private Component describeBlockList(List<String> list, boolean enabled) {
        long count = list.stream().filter(entry -> entry != null && !entry.isEmpty()).count();
        return Component.text(String.valueOf(count), NamedTextColor.WHITE)
            .append(Component.text(" (", NamedTextColor.DARK_GRAY))
            .append(describeEnabled(enabled))
            .append(Component.text(")", NamedTextColor.DARK_GRAY));
    }

    /**
     * Colours the localized "enabled" or "disabled" text green or red, so every toggle in the info
     * report reads the same way.
     */
    private Component describeEnabled(boolean enabled) {
        return Component.text(
            plugin.getMessages().getMessage(enabled ? "enabled" : "disabled"),
            enabled ? NamedTextColor.GREEN : NamedTextColor.RED
        );
    }

    /**
     * Indents each line by one space and shows the label in yellow, followed by a colon and then
     * the value component.
     */
    private static void sendLabeledComponent(CommandSender sender, String label, Component value) {
        sender.sendMessage(
            Component.text(" " + label + ": ", NamedTextColor.YELLOW)
                .append(value)
        );
    }

    /**
     * Completion mirrors the command's permission rule and offers suggestions only for the first
     * two argument positions.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        // A non-op player gets no suggestions, so the subcommand names are not revealed to them.
        if (sender instanceof Player p && !p.isOp()) return Collections.emptyList();
        if (args.length == 1) {
            // For example, a partial "pa" yields pardon, pardon-ip and pardon-uuid.
            return filterByPrefix(List.of("info", "reload", "ban", "pardon", "ban-ip", "pardon-ip", "ban-uuid", "pardon-uuid"), args[0]);
        }
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                // Both ban forms suggest currently online player names, since each takes a player
                // name as its argument.
                case "ban", "ban-uuid" -> filterByPrefix(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[1]);
                case "pardon" -> filterByPrefix(plugin.getNameBlocklist(), args[1]);
                case "pardon-ip" -> filterByPrefix(plugin.getIpBlocklist(), args[1]);
                // UUID entries are turned back into player names, because pardon-uuid expects a
                // name rather than a UUID.
                case "pardon-uuid" -> filterByPrefix(resolveBannedUuidNames(), args[1]);
                default -> Collections.emptyList();
            };
        }
        return Collections.emptyList();
    }

    /**
     * Turns each stored UUID into a known player name for tab completion, skipping blank entries.
     */
    private List<String> resolveBannedUuidNames() {
        List<String> names = new ArrayList<>();
        for (String uuidStr : plugin.getUuidBlocklist()) {
            if (uuidStr == null || uuidStr.isEmpty()) continue;
            // UUID.fromString throws IllegalArgumentException on malformed text, which is caught
            // so a bad entry is skipped instead of breaking completion; a null name from
            // getOfflinePlayer is also skipped.
            try {
                String name = Bukkit.getOfflinePlayer(UUID.fromString(uuidStr)).getName();
                if (name != null) names.add(name);
            } catch (IllegalArgumentException ignored) { }
        }
        return names;
    }

    /**
     * Returns the matching choices in their original order and case, dropping null and empty ones.
     */
    private static List<String> filterByPrefix(List<String> choices, String prefix) {
        // Matching ignores case on both sides, so the prefix "Ba" matches "ban", "ban-ip" and
        // "ban-uuid".
        String lower = prefix.toLowerCase();
        return choices.stream()
            .filter(s -> s != null && !s.isEmpty())
            .filter(s -> s.toLowerCase().startsWith(lower))
            .collect(Collectors.toList());
    }

    private void sendUsage(CommandSender sender) {
        sender.sendMessage(plugin.getMessages().getMessage("usage"));
    }

    /**
     * Package-private and static, so it can also be used outside this class; every reply shares
     * the gold " [SSB] " prefix followed by text in the given colour.
     */
    static Component prefixedMessage(String message, NamedTextColor color) {
        return Component.text(" [SSB] ", NamedTextColor.GOLD).append(Component.text(message, color));
    }

    /**
     * Compares the lists by membership rather than by position, so reordering alone counts as no
     * change. With old [a, b] and new [b, c] the line reads "+c, -a".
     */
    private void sendListChanges(CommandSender sender, String listName, List<String> oldList, List<String> newList) {
        // contains-based checks ignore counts, so a duplicate added next to an existing entry is
        // not reported.
        List<String> added = newList.stream().filter(entry -> !oldList.contains(entry)).toList();
        List<String> removed = oldList.stream().filter(entry -> !newList.contains(entry)).toList();
        Component message = Component.text(" " + listName + ": ", NamedTextColor.YELLOW);

        // With nothing added or removed, the localized "no-changes" text is shown in grey.
        if (added.isEmpty() && removed.isEmpty()) {
            message = message.append(Component.text(plugin.getMessages().getMessage("no-changes"), NamedTextColor.GRAY));
        } else {
            // All additions are listed before all removals, and the shared first flag inserts a
            // comma between any two items, including across the two groups.
            boolean first = true;
            for (String entry : added) {
                if (!first) {
                    message = message.append(Component.text(", ", NamedTextColor.DARK_GRAY));
                }
                message = message.append(Component.text("+" + entry, NamedTextColor.GREEN));
                first = false;
            }
            for (String entry : removed) {
                if (!first) {
                    message = message.append(Component.text(", ", NamedTextColor.DARK_GRAY));
                }
                message = message.append(Component.text("-" + entry, NamedTextColor.RED));
                first = false;
            }
        }

        sender.sendMessage(message);
    }

    /**
     * Shows "key: old → new" only when the strings differ, with the old value in red and the new
     * one in green; equal strings show "no-changes".
     */
    private void sendValueChange(CommandSender sender, String setting, String oldVal, String newVal) {
        Component message = Component.text(" " + setting + ": ", NamedTextColor.YELLOW);

        // The comparison is done on the string forms the caller passes, so booleans and ports are
        // compared as text, for example "25565" against "25566".
        if (oldVal.equals(newVal)) {
            message = message.append(Component.text(plugin.getMessages().getMessage("no-changes"), NamedTextColor.GRAY));
        } else {
            // Empty strings are replaced by the localized "none" text, so changing the host from
            // "" to "lobby" shows none, then the arrow, then lobby.
            String noneText = plugin.getMessages().getMessage("none");
            message = message.append(Component.text(oldVal.isEmpty() ? noneText : oldVal, NamedTextColor.RED))
                .append(Component.text(" \u2192 ", NamedTextColor.DARK_GRAY))
                .append(Component.text(newVal.isEmpty() ? noneText : newVal, NamedTextColor.GREEN));
        }

        sender.sendMessage(message);
    }
}
