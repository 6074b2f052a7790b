// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.command;

/** A command named in plugin.yml. */
public abstract class Command { }
