package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Click-TP: one move covers more ground than any movement (falling, elytra, riptide) does in a
 * tick, a teleport the server did not send. The move is cancelled.
 */
public final class MovementListener2 implements Listener {

    /**
     * Eight blocks; onMove compares squared distances (64) to avoid a square root.
     */
    private static final double MAX_MOVE = 8.0D;

    private final Main plugin;

    public MovementListener2(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        // Different worlds are skipped first; Bukkit's distance methods reject locations in two
        // worlds.
        if (to == null || !WorldComparison.sameWorld(from, to) || from.distanceSquared(to) <= MAX_MOVE * MAX_MOVE) return;
        if (!plugin.isCheckEnabled("movement", "clicktp") || player.isInsideVehicle()) return;
        PlayerData data = plugin.getData(player);
        if (data != null && data.isTeleportExempt()) return;
        // The event is cancelled before the alert. Later listeners that ignore cancelled events,
        // such as the movement pipeline and the other move checks, never see this move.
        event.setCancelled(true);
        plugin.sendAlert(player, "ClickTP", String.format("moved %.2f blocks in one move", from.distance(to)), event);
    }
}
