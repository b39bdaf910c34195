// Stand-in Minecraft server: a player's inventory and equipment (org.bukkit.inventory.PlayerInventory, EntityEquipment).
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** Slots 0-8 hotbar, 9-35 storage, 36-39 boots, leggings, chestplate, helmet, 40 off hand. */
final class StandInPlayerInventory extends StandInInventory implements PlayerInventory, EntityEquipment {
    static final int ARMOUR = 36, OFF_HAND = 40;
    private volatile int heldSlot;

    StandInPlayerInventory(HumanEntity owner) {
        super(owner, 41, InventoryType.PLAYER, "Inventory");
    }

    @Override
    int storageSize() { return 36; }

    private static ItemStack orAir(ItemStack item) { return item == null ? new ItemStack(Material.AIR) : item; }

    public ItemStack[] getArmorContents() {
        ItemStack[] armour = new ItemStack[4];
        for (int i = 0; i < 4; i++) armour[i] = getItem(ARMOUR + i);
        return armour;
    }

    public void setArmorContents(ItemStack[] items) {
        if (items == null) items = new ItemStack[0];
        if (items.length > 4) throw new IllegalArgumentException("Invalid armor contents length: " + items.length);
        for (int i = 0; i < 4; i++) setItem(ARMOUR + i, i < items.length ? items[i] : null);
    }

    public void setHelmet(ItemStack helmet) { setItem(ARMOUR + 3, helmet); }
    public ItemStack getChestplate() { return getItem(ARMOUR + 2); }
    public ItemStack getBoots() { return getItem(ARMOUR); }
    public ItemStack getItemInMainHand() { return orAir(getItem(heldSlot)); }
    public ItemStack getItemInOffHand() { return orAir(getItem(OFF_HAND)); }
    public void setItemInOffHand(ItemStack item) { setItem(OFF_HAND, item); }
    public int getHeldItemSlot() { return heldSlot; }

    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        // Only the field changes here and the client is told nothing, whereas Bukkit sends the new
        // held slot to the player's client.
        heldSlot = slot;
    }
}
