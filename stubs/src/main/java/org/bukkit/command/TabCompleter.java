// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {

    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
