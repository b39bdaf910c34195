// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerBedLeaveEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player leaves a bed; setSpawn tells whether it becomes their spawn point. */
public class PlayerBedLeaveEvent extends PlayerEvent implements Cancellable {
    private final Block bed;
    private boolean setBedSpawn;
    private boolean cancelled;

    public PlayerBedLeaveEvent(Player who, Block bed, boolean setSpawn) {
        super(who);
        this.bed = bed;
        this.setBedSpawn = setSpawn;
    }

    public Block getBed() { return bed; }
    public boolean shouldSetSpawnLocation() { return setBedSpawn; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
