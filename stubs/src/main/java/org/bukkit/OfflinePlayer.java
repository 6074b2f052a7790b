// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    /** Null when the server has never seen this player. */
    String getName();
}
