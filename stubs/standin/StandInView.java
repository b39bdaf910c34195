// Stand-in Minecraft server: an open window (org.bukkit.inventory.InventoryView): a top inventory over the player's own.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/** Raw slots 0..top-1 are the top inventory; the player's inventory follows (see InventoryView.convertSlot). */
final class StandInView implements InventoryView {
    private final StandInInventory top;
    private final StandInPlayer player;
    private final String title;

    StandInView(StandInInventory top, StandInPlayer player, String title) {
        this.top = top;
        this.player = player;
        this.title = title;
    }

    public Inventory getTopInventory() { return top; }
    public Inventory getBottomInventory() { return player.getInventory(); }
    public HumanEntity getPlayer() { return player; }
    public String getTitle() { return title; }

    /** Raw slots of the whole window: the top, then the player's 36 storage slots (in the crafting view also armour and off hand). */
    int rawSize() {
        return top.getSize() + (getType() == org.bukkit.event.inventory.InventoryType.CRAFTING ? 41 : 36);
    }
}
