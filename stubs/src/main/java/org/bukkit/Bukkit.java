// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;

import standin.StandInServer;

public final class Bukkit {

    private Bukkit() { }

    public static Player getPlayerExact(String name) {
        return StandInServer.get().getPlayerExact(name);
    }

    public static OfflinePlayer getOfflinePlayerIfCached(String name) {
        return StandInServer.get().getOfflinePlayerIfCached(name);
    }

    public static boolean getOnlineMode() {
        return StandInServer.get().getOnlineMode();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return StandInServer.get().getOnlinePlayers();
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return StandInServer.get().getOfflinePlayer(uuid);
    }
}
