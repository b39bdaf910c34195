// Stand-in for the Bukkit API (org.bukkit.event.inventory.InventoryMoveItemEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** A block such as a hopper moves an item from one inventory to another; cancelled, the item stays. */
public class InventoryMoveItemEvent extends Event implements Cancellable {
    private boolean cancelled;
    private final Inventory source;
    private final Inventory destination;
    private final boolean didSourceInitiate;

    /**
     * Unlike Bukkit, which keeps it for getItem, itemStack is ignored.
     */
    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory, boolean didSourceInitiate) {
        this.source = sourceInventory;
        this.destination = destinationInventory;
        this.didSourceInitiate = didSourceInitiate;
    }

    /** The inventory whose block moves the item: the source when it pushes, the destination when it pulls. */
    public Inventory getInitiator() { return didSourceInitiate ? source : destination; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
