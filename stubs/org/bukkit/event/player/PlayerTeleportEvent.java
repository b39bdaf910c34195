// Stand-in for the Bukkit API (org.bukkit.event.player.PlayerTeleportEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** A player is teleported; listeners of PlayerMoveEvent do not receive it (it has its own list, as in Bukkit). */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    /** Why the teleport happens. */
    public enum TeleportCause { PLUGIN }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() { return cause; }
}
