// Stand-in for the Bukkit API (org.bukkit.inventory.EntityEquipment): only the members this project calls.
package org.bukkit.inventory;

/** What a living entity wears. */
public interface EntityEquipment {
    void setArmorContents(ItemStack[] items);
    void setHelmet(ItemStack helmet);
}
