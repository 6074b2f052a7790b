package org.jalbeDex.jalbeDex;

import java.util.Map;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Language strings with {name} placeholders, read from the loaded language file and its bundled
 * defaults.
 */
public final class Messages {

    private final YamlConfiguration config;

    public Messages(YamlConfiguration config) {
        this.config = config;
    }

    /** Returns the raw message string for the given key, with {placeholder} tokens unresolved. */
    public String getMessage(String key) {
        // The fallback starts with "[SSB]" so the console log filter lets it through.
        return config.getString(key, "[SSB] Missing lang key: " + key);
    }

    /**
     * Returns the message for {@code key} with all {placeholder} tokens replaced.
     *
     * @param key          lang key
     * @param placeholders map of placeholder name → value (without braces)
     * @return formatted string
     */
    public String format(String key, Map<String, String> placeholders) {
        String msg = getMessage(key);
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // Replaced in map iteration order, so a value that itself contains "{key}" may be
            // replaced again by a later entry.
            msg = msg.replace("{" + e.getKey() + "}", e.getValue());
        }
        return msg;
    }
}
