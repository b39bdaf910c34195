// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerItemHeldEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player switches the held hotbar slot; cancelled, the old slot stays. */
public class PlayerItemHeldEvent extends PlayerEvent implements Cancellable {
    private boolean cancel;
    private final int previous;
    private final int current;

    public PlayerItemHeldEvent(Player player, int previous, int current) {
        super(player);
        this.previous = previous;
        this.current = current;
    }

    public int getPreviousSlot() { return previous; }
    public int getNewSlot() { return current; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
