// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.entity;

import java.net.InetSocketAddress;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public interface Player extends OfflinePlayer, CommandSender {

    boolean isOp();

    InetSocketAddress getAddress();

    void transfer(String host, int port);
}
