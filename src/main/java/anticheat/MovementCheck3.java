/*
 * A move that covers at least 0.9 blocks horizontally and ends within 0.0001 of a block centre on
 * both x and z adds to a per-player run of hops. Any other move, or any move made in a vehicle,
 * ends the run. The fourth hop in a row raises a Pathing alert and restarts the count.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Pathing monitor: the player travels in whole-block hops that each end exactly on a block centre,
 * the node-to-node path a path-finding teleport (TP aura, click-TP) sends.
 */
public final class MovementCheck3 implements Listener {

    private static final double CENTRE_TOLERANCE = 1.0E-4D;
    private static final double MIN_NODE_STEP = 0.9D;
    private static final int NODE_LIMIT = 4;

    private final Main plugin;
    /** Consecutive node hops per player. */
    private final Map<UUID, Integer> nodes = new ConcurrentHashMap<>();

    public MovementCheck3(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !plugin.isCheckEnabled("movement", "pathing")) return;
        UUID id = player.getUniqueId();
        // Vertical travel is ignored; only the horizontal length of the hop counts.
        double step = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        if (step < MIN_NODE_STEP || !centred(to.getX()) || !centred(to.getZ()) || player.isInsideVehicle()) {
            nodes.remove(id);
            return;
        }
        int count = nodes.merge(id, 1, Integer::sum);
        // Because the count restarts after each alert, a long run of hops alerts on every fourth
        // hop, not on each one.
        if (count >= NODE_LIMIT) {
            plugin.sendAlert(player, "Pathing", String.format("%d block-centre hops in a row, last %.2f blocks",
                    count, step), event);
            nodes.remove(id);
        }
    }

    public void cleanup(Player player) {
        nodes.remove(player.getUniqueId());
    }

    private static boolean centred(double coordinate) {
        // Subtracting the floor gives a fraction in [0, 1), so negative coordinates work too: -3.5
        // gives -3.5 + 4 - 0.5 = 0, which counts as centred.
        return Math.abs(coordinate - Math.floor(coordinate) - 0.5D) < CENTRE_TOLERANCE;
    }
}
