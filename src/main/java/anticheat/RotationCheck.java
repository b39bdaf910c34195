package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Invalid pitch: a rotation that looks further up or down than straight (beyond ±90°), which the
 * game never sends. The move is cancelled.
 */
public final class RotationCheck implements Listener {

    private static final float MAX_PITCH = 90.0F;

    private final Main plugin;

    public RotationCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        if (to == null || Math.abs(to.getPitch()) <= MAX_PITCH) return;
        if (!plugin.isCheckEnabled("movement", "invalidpitch")) return;
        event.setCancelled(true);
        plugin.sendAlert(event.getPlayer(), "InvalidPitch", String.format("pitch %.2f", to.getPitch()), event);
    }
}
