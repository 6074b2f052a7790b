// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.plugin;

/** What plugin.yml says of a plugin. */
public final class PluginDescriptionFile {

    private final String version;

    public PluginDescriptionFile(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
