// Stand-in Minecraft server: an inventory of item slots (org.bukkit.inventory.Inventory), as made by Bukkit.createInventory.
package standin;

import java.util.HashMap;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.event.inventory.InventoryType;

/** Stores copies of what is put in; getItem answers the stored stack itself (null for an empty slot), as Bukkit's mirrors do. */
class StandInInventory implements Inventory {
    private final ItemStack[] items;
    private final InventoryType type;
    private final String title;
    private final InventoryHolder holder;
    private Location location;

    StandInInventory(InventoryHolder holder, int size, InventoryType type, String title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.type = type;
        this.title = title;
    }

    String title() { return title; }

    InventoryHolder holder() { return holder; }

    /** Makes this the inventory of the container at that block. */
    StandInInventory at(Location block) {
        location = block;
        return this;
    }

    public Location getLocation() { return location; }

    /** Slots that addItem fills (the player inventory leaves out armour and off hand). */
    int storageSize() { return items.length; }

    static boolean isEmpty(ItemStack item) { return item == null || item.getType().isAir() || item.getAmount() <= 0; }

    public int getSize() { return items.length; }

    public InventoryType getType() { return type; }

    public ItemStack getItem(int index) {
        ItemStack item = items[index];
        return isEmpty(item) ? null : item;
    }

    public void setItem(int index, ItemStack item) { items[index] = isEmpty(item) ? null : item.clone(); }

    public HashMap<Integer, ItemStack> addItem(ItemStack... toAdd) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < toAdd.length; i++) {
            ItemStack item = toAdd[i];
            // Null, air or empty stacks are skipped with no leftover entry, while Bukkit's addItem
            // rejects a null stack with an exception.
            if (isEmpty(item)) continue;
            int left = item.getAmount();
            int max = item.getMaxStackSize();
            for (int s = 0; s < storageSize() && left > 0; s++) {
                ItemStack there = getItem(s);
                if (there != null && there.isSimilar(item) && there.getAmount() < max) {
                    int move = Math.min(left, max - there.getAmount());
                    there.setAmount(there.getAmount() + move);
                    left -= move;
                }
            }
            for (int s = 0; s < storageSize() && left > 0; s++) {
                if (getItem(s) == null) {
                    ItemStack put = item.clone();
                    put.setAmount(Math.min(left, max));
                    items[s] = put;
                    left -= put.getAmount();
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    /** How many of the item addItem would take. */
    int room(ItemStack item) {
        int room = 0;
        for (int s = 0; s < storageSize(); s++) {
            ItemStack there = getItem(s);
            if (there == null) room += item.getMaxStackSize();
            else if (there.isSimilar(item)) room += Math.max(0, item.getMaxStackSize() - there.getAmount());
        }
        return room;
    }

    public void remove(ItemStack item) {
        for (int s = 0; s < items.length; s++) {
            // Matches any similar stack whatever its amount, unlike Bukkit's remove(ItemStack),
            // which clears only slots whose type and amount both match.
            if (getItem(s) != null && items[s].isSimilar(item)) items[s] = null;
        }
    }

    public ItemStack[] getContents() {
        ItemStack[] copy = new ItemStack[items.length];
        for (int s = 0; s < items.length; s++) copy[s] = getItem(s);
        return copy;
    }

    public void setContents(ItemStack[] contents) {
        if (contents.length > items.length) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + items.length + " or less");
        }
        for (int s = 0; s < items.length; s++) setItem(s, s < contents.length ? contents[s] : null);
    }

    public void clear() { java.util.Arrays.fill(items, null); }
}
