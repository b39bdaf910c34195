// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryAction): the actions the stand-in server reports for a click.
package org.bukkit.event.inventory;

/** What a click does to the items. */
public enum InventoryAction { NOTHING, PICKUP_ALL, PICKUP_HALF, PLACE_ALL, PLACE_ONE, SWAP_WITH_CURSOR, MOVE_TO_OTHER_INVENTORY, DROP_ALL_SLOT }
