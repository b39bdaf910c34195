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
 * Protocol check (bad packets): a move to a position or rotation no client can send - not a
 * finite number, or beyond the world's coordinate limits. The move is cancelled.
 */
public final class MovementCheck implements Listener {

    /**
     * Positions beyond ±3.0E7 horizontally or ±2.0E7 vertically are invalid.
     */
    private static final double HORIZONTAL_LIMIT = 3.0E7D;
    private static final double VERTICAL_LIMIT = 2.0E7D;

    private final Main plugin;
    /** Invalid moves seen per player, shown with each alert. */
    private final Map<UUID, Integer> invalidMoves = new ConcurrentHashMap<>();

    public MovementCheck(Main plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST runs first, so the move is already cancelled for later listeners, and those with
     * ignoreCancelled never see it.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location to = event.getTo();
        // With the check disabled, invalid moves pass uncancelled and are not counted.
        if (to == null || valid(to) || !plugin.isCheckEnabled("movement", "badpackets")) return;
        Player player = event.getPlayer();
        // The count stays until cleanup, so it spans the player's whole session.
        int count = invalidMoves.merge(player.getUniqueId(), 1, Integer::sum);
        event.setCancelled(true);
        plugin.sendAlert(player, "BadPackets", String.format("invalid move x=%s y=%s z=%s yaw=%s pitch=%s (#%d)",
                to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch(), count), event);
    }

    public void cleanup(UUID uuid) {
        invalidMoves.remove(uuid);
    }

    private static boolean valid(Location to) {
        // NaN and infinities fail isFinite before the range checks are reached.
        return Double.isFinite(to.getX()) && Double.isFinite(to.getY()) && Double.isFinite(to.getZ())
                && Float.isFinite(to.getYaw()) && Float.isFinite(to.getPitch())
                && Math.abs(to.getX()) <= HORIZONTAL_LIMIT && Math.abs(to.getZ()) <= HORIZONTAL_LIMIT
                && Math.abs(to.getY()) <= VERTICAL_LIMIT;
    }
}
