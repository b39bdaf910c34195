package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Hands every move to the elytra hover check ({@link ElytraCheck3}), whose per-player state
 * {@code Main} clears on quit.
 */
public final class MoveListener implements Listener {

    private final Main plugin;

    public MoveListener(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * At MONITOR with ignoreCancelled the check sees only moves that stand after the other
     * listeners have run.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // The event is passed on so the check can act on it; a move without a destination is
        // skipped.
        if (event.getTo() != null) ElytraCheck3.check(plugin, event.getPlayer(), event.getFrom(), event.getTo(), event);
    }
}
