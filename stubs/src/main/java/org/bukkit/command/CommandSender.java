// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {

    void sendMessage(String message);

    void sendMessage(Component message);
}
