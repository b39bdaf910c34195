package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * Ground spoof: the client says it is on the ground where nothing under its feet can hold it.
 * Moves come from the prediction pipeline ({@link GroundSpoofCheck}) and from move events; a move
 * handed over by both is counted once.
 */
public final class MovementListener implements Listener {

    /** Half the player's width, and how far below the feet a block still counts as support. */
    private static final double HALF_WIDTH = 0.3D;
    private static final double SUPPORT_DEPTH = 0.6D;
    /**
     * Each unsupported ground claim adds 1 and any other move takes off 0.5 (never below 0). Three
     * unsupported claims in a row reach the limit.
     */
    private static final double BUFFER_LIMIT = 3.0D;

    private final Main plugin;
    private final Map<UUID, Spoof> states = new ConcurrentHashMap<>();

    public MovementListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        // The prediction pipeline calls handle directly as well.
        if (event.getTo() != null) handle(player, plugin.getData(player), event.getFrom(), event.getTo());
    }

    public void handle(Player player, PlayerData data, Location from, Location to) {
        if (to == null || to.getWorld() == null || !plugin.isCheckEnabled("movement", "groundspoof")) return;
        Spoof state = states.computeIfAbsent(player.getUniqueId(), id -> new Spoof());
        // A destination equal to the last handled one is the same move arriving a second time, so
        // it is skipped. The clone stops later changes to the event's location from altering the
        // stored one.
        if (to.equals(state.lastTo)) return;
        state.lastTo = to.clone();
        if (!player.isOnGround() || exempt(player, data) || supported(to)) {
            state.buffer = Math.max(0.0D, state.buffer - 0.5D);
            return;
        }
        state.buffer += 1.0D;
        if (state.buffer >= BUFFER_LIMIT) {
            // No event is passed, since handle may be called without one.
            plugin.sendAlert(player, "GroundSpoof", String.format("claims ground at y=%.3f with no block below (dy=%.3f)",
                    to.getY(), from == null ? 0.0D : to.getY() - from.getY()), null);
            // After an alert, the buffer restarts at 1, so two more unsupported claims trigger the
            // next alert.
            state.buffer = 1.0D;
        }
    }

    /**
     * States are removed only through this call; the listener has no quit handler.
     */
    public void cleanup(UUID uuid) {
        states.remove(uuid);
    }

    private static boolean exempt(Player player, PlayerData data) {
        return GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle()
                || player.isGliding() || player.isClimbing() || player.isInWater()
                || data != null && data.isTeleportExempt();
    }

    /** Whether a block under any corner of the feet, down to the support depth, can be stood on. */
    private static boolean supported(Location feet) {
        World world = feet.getWorld();
        // dx and dz take only -0.3 and +0.3, so the four corners of the feet are tested.
        for (double dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx += 2 * HALF_WIDTH) {
            for (double dz = -HALF_WIDTH; dz <= HALF_WIDTH; dz += 2 * HALF_WIDTH) {
                int x = (int) Math.floor(feet.getX() + dx);
                int z = (int) Math.floor(feet.getZ() + dz);
                // Feet at y=64.0 test only block 63. Feet at 64.5 test blocks 64 and 63.
                int top = (int) Math.floor(feet.getY() - 0.001D);
                int bottom = (int) Math.floor(feet.getY() - SUPPORT_DEPTH);
                for (int y = top; y >= bottom; y--) {
                    // Any block that is not passable counts as support.
                    if (!world.getBlockAt(x, y, z).isPassable()) return true;
                }
            }
        }
        return false;
    }

    private static final class Spoof {
        Location lastTo;
        double buffer;
    }
}
