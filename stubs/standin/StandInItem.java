// Stand-in Minecraft server: an item lying on the ground (org.bukkit.entity.Item), dropped by a player.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped stack; a player who touches it picks it up from its pickup tick on. */
final class StandInItem extends StandInEntity implements Item {
    /**
     * An absolute server tick, not Bukkit's counting-down pickup delay.
     */
    final long pickupTick;
    private volatile ItemStack stack;

    StandInItem(Location location, ItemStack stack, long pickupTick) {
        super(EntityType.ITEM, location);
        this.stack = stack.clone();
        this.pickupTick = pickupTick;
    }

    public ItemStack getItemStack() { return stack.clone(); }
    void setItemStack(ItemStack stack) { this.stack = stack.clone(); }
}
