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
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Strafe: in the air the player turns their horizontal motion without losing speed. Airborne,
 * each move keeps 91% of the last one plus a small push from the keys, so the direction cannot
 * swing; a wall only takes speed away.
 */
public final class SupplementaryListener implements Listener {

    private static final double AIR_DRAG = 0.91D;
    /** Largest change the keys make in one airborne move (0.026 when sprinting), with margin. */
    private static final double MAX_AIR_CHANGE = 0.1D;
    private static final double MIN_SPEED = 0.15D;
    private static final double BUFFER_LIMIT = 3.0D;

    private final Main plugin;
    private final Map<UUID, Air> states = new ConcurrentHashMap<>();

    public SupplementaryListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !plugin.isCheckEnabled("movement", "strafe")) return;
        // The state is kept from the first move until quit, even while the check idles on the
        // ground.
        Air air = states.computeIfAbsent(player.getUniqueId(), id -> new Air());
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        if (player.isOnGround() || exempt(player)) {
            // A move on the ground or an exempt move cannot serve as the base. The next airborne
            // move only sets a new base and is not judged.
            air.valid = false;
            return;
        }
        if (air.valid) {
            // Example: the last move was 0.3 in x, so the expected move is 0.273 in x. A move of
            // 0.273 in z has change hypot(0.273, 0.273) = 0.386 > 0.1 and speed 0.273 >= 0.246, so
            // it flags.
            double expectedX = air.dx * AIR_DRAG;
            double expectedZ = air.dz * AIR_DRAG;
            double change = Math.hypot(dx - expectedX, dz - expectedZ);
            double expectedSpeed = Math.hypot(expectedX, expectedZ);
            // Keeping (nearly) the expected speed rules out a wall, which only shortens the move.
            if (expectedSpeed > MIN_SPEED && change > MAX_AIR_CHANGE && Math.hypot(dx, dz) >= expectedSpeed * 0.9D) {
                air.buffer += 1.0D;
                if (air.buffer >= BUFFER_LIMIT) {
                    plugin.sendAlert(player, "Strafe", String.format("air direction change %.3f at speed %.3f",
                            change, Math.hypot(dx, dz)), event);
                    air.buffer = 0.0D;
                }
            } else {
                // Each clean move takes off 0.25, so four clean moves cancel one flag.
                air.buffer = Math.max(0.0D, air.buffer - 0.25D);
            }
        }
        // Stored after flagged moves too, so each move is judged against the one right before it.
        air.dx = dx;
        air.dz = dz;
        air.valid = true;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
    }

    private boolean exempt(Player player) {
        if (GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle() || player.isGliding()
                || player.isInWater() || player.isClimbing() || player.isRiptiding()) return true;
        PlayerData data = plugin.getData(player);
        return data != null && (data.isVelocityExempt() || data.isTeleportExempt());
    }

    private static final class Air {
        double dx;
        double dz;
        boolean valid;
        double buffer;
    }
}
