// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerItemConsumeEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/** A player finishes eating or drinking an item; cancelled, it is not consumed. */
public class PlayerItemConsumeEvent extends PlayerEvent implements Cancellable {
    private boolean isCancelled;
    private final ItemStack item;
    private final EquipmentSlot hand;

    public PlayerItemConsumeEvent(Player player, ItemStack item, EquipmentSlot hand) {
        super(player);
        this.item = item;
        this.hand = hand;
    }

    /** A copy of the item consumed. */
    public ItemStack getItem() { return item.clone(); }

    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return isCancelled; }
    @Override public void setCancelled(boolean cancel) { this.isCancelled = cancel; }
}
