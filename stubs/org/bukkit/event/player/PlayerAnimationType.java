// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerAnimationType).
package org.bukkit.event.player;

/** Which arm a player swings. */
public enum PlayerAnimationType { ARM_SWING, OFF_ARM_SWING }
