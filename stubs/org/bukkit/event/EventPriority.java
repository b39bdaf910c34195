// Stand-in for the Bukkit API (org.bukkit.event.EventPriority).
package org.bukkit.event;

/** Order of listeners: LOWEST runs first, MONITOR last. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
