// Stand-in for the Bukkit API (org.bukkit.inventory.PlayerInventory): only the members this project calls.
package org.bukkit.inventory;

/** A player's inventory: 36 storage slots (0-8 the hotbar), armour 36-39 (boots..helmet), off hand 40. */
public interface PlayerInventory extends Inventory {
    ItemStack[] getArmorContents();
    void setArmorContents(ItemStack[] items);
    ItemStack getChestplate();
    ItemStack getBoots();
    ItemStack getItemInMainHand();
    ItemStack getItemInOffHand();
    void setItemInOffHand(ItemStack item);
    int getHeldItemSlot();
    void setHeldItemSlot(int slot);
}
