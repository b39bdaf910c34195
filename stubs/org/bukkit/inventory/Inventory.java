// Stand-in for the Bukkit API (org.bukkit.inventory.Inventory): only the members this project calls.
package org.bukkit.inventory;

import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.event.inventory.InventoryType;

/** A set of item slots. */
public interface Inventory {
    int getSize();
    InventoryType getType();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);

    /** Stacks the items into free room; returns by argument index what did not fit. */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);

    /** Removes every stack similar to item, whatever its amount. */
    void remove(ItemStack item);

    ItemStack[] getContents();
    void setContents(ItemStack[] items);
    void clear();

    /** The block of a container in the world; null for one made by Bukkit.createInventory. */
    Location getLocation();
}
