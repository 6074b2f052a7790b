// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.command;

import java.util.List;

/** A plugin's command, run by the executor and completed by the tab completer the plugin sets. */
public final class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
        return completer != null ? completer.onTabComplete(sender, this, label, args) : List.of();
    }
}
