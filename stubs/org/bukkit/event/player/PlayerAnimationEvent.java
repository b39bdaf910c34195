// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerAnimationEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player swings an arm. */
public class PlayerAnimationEvent extends PlayerEvent implements Cancellable {
    private final PlayerAnimationType animationType;
    private boolean isCancelled;

    public PlayerAnimationEvent(Player player, PlayerAnimationType playerAnimationType) {
        super(player);
        this.animationType = playerAnimationType;
    }

    public PlayerAnimationType getAnimationType() { return animationType; }
    @Override public boolean isCancelled() { return isCancelled; }
    @Override public void setCancelled(boolean cancel) { this.isCancelled = cancel; }
}
