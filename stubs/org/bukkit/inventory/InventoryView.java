// Stand-in for the Bukkit API (org.bukkit.inventory.InventoryView): the members this project calls and those its click events use.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

/** An open window: a top inventory over the player's own (bottom) one, addressed by raw slot. */
public interface InventoryView {
    int OUTSIDE = -999;

    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();

    default InventoryType getType() { return getTopInventory().getType(); }

    default ItemStack getCursor() { return getPlayer().getItemOnCursor(); }

    default void setCursor(ItemStack item) { getPlayer().setItemOnCursor(item); }

    /** The inventory a raw slot lies in, or null outside the window. */
    default Inventory getInventory(int rawSlot) {
        // Every negative slot gives null here; Bukkit throws for negatives other than -1 and
        // OUTSIDE.
        if (rawSlot == OUTSIDE || rawSlot < 0) return null;
        return rawSlot < getTopInventory().getSize() ? getTopInventory() : getBottomInventory();
    }

    /** The slot index within getInventory(rawSlot) of a raw slot. */
    default int convertSlot(int rawSlot) {
        int numInTop = getTopInventory().getSize();
        if (rawSlot < numInTop) return rawSlot;
        int slot = rawSlot - numInTop;
        if (getType() == InventoryType.CRAFTING || getType() == InventoryType.CREATIVE) {
            if (slot < 4) return 39 - slot;
            if (slot > 39) return slot;
            slot -= 4;
        }
        return slot >= 27 ? slot - 27 : slot + 9;
    }

    default ItemStack getItem(int rawSlot) {
        Inventory inv = getInventory(rawSlot);
        return inv == null ? null : inv.getItem(convertSlot(rawSlot));
    }

    default void setItem(int rawSlot, ItemStack item) {
        Inventory inv = getInventory(rawSlot);
        if (inv != null) inv.setItem(convertSlot(rawSlot), item);
    }
}
