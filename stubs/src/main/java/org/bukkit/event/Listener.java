// Stand-in for the Paper server API, not the real one: only what JalbeDex calls (see README).
package org.bukkit.event;

/** Marks a class whose @EventHandler methods receive events. */
public interface Listener { }
