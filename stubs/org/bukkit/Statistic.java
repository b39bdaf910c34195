// Stand-in for the Bukkit API (org.bukkit.Statistic): only the constants this project names.
package org.bukkit;

/** A player statistic. */
public enum Statistic { PLAY_ONE_MINUTE }
