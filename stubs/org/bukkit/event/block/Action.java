// Stand-in for the Bukkit API (org.bukkit.event.block.Action): the click actions of PlayerInteractEvent.
package org.bukkit.event.block;

/** What a player did with a click. */
public enum Action { LEFT_CLICK_BLOCK, RIGHT_CLICK_BLOCK, LEFT_CLICK_AIR, RIGHT_CLICK_AIR }
