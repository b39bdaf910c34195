// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryType): the types this project names, with the slot kinds of a click.
package org.bukkit.event.inventory;

/** A kind of inventory window. */
public enum InventoryType {
    CHEST(27), PLAYER(41), ENDER_CHEST(27), BARREL(27), SHULKER_BOX(27), CRAFTING(5), CREATIVE(9), HOPPER(5);

    private final int size;

    InventoryType(int defaultSize) { this.size = defaultSize; }

    public int getDefaultSize() { return size; }

    /** The kind of slot a click hit. */
    public enum SlotType { CONTAINER, QUICKBAR, ARMOR, OUTSIDE }
}
