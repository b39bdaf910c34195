// Stand-in for the Bukkit API (org.bukkit.GameMode).
package org.bukkit;

/** A player's game mode. */
public enum GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }
