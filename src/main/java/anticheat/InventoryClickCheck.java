/*
 * Flags inventory clicks made while the player is still sprinting along. onMove stamps each
 * player's last move of at least MOVING_SPEED horizontally; onClick compares every click with that
 * stamp, growing a decaying buffer and alerting at BUFFER_LIMIT. Both handlers share one Clicks
 * record per UUID, which cleanup drops.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;

/**
 * GUI move (inventory move): the player clicks in an inventory while sprinting along; with a
 * screen open the game releases the movement keys, so the player slows to a stop within a couple
 * of ticks.
 */
public final class InventoryClickCheck implements Listener {

    /**
     * Horizontal distance covered by one move event to count as moving; vertical change is
     * ignored.
     */
    private static final double MOVING_SPEED = 0.15D;
    private static final long MOVE_WINDOW_MS = 100L;
    private static final double BUFFER_LIMIT = 3.0D;

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Clicks> states = new ConcurrentHashMap<>();

    public InventoryClickCheck(Main plugin) {
        // Uses wall-clock milliseconds; the package-private constructor accepts any clock, so
        // timing can be driven by hand.
        this(plugin, System::currentTimeMillis);
    }

    InventoryClickCheck(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    /**
     * MONITOR priority with ignoreCancelled records only the moves that other listeners left
     * uncancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ()) < MOVING_SPEED) return;
        states.computeIfAbsent(event.getPlayer().getUniqueId(), id -> new Clicks()).lastMoving = clock.getAsLong();
    }

    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || GameModes.isCreativeOrSpectator(player)) return;
        if (!plugin.isCheckEnabled("movement", "guimove")) return;
        Clicks state = states.computeIfAbsent(player.getUniqueId(), id -> new Clicks());
        long sinceMove = clock.getAsLong() - state.lastMoving;
        PlayerData data = plugin.getData(player);
        boolean pushed = data != null && data.isVelocityExempt();
        // No qualifying move within 100 ms, not sprinting, a velocity exemption or riding clears
        // the click and takes 0.5 off, floored at 0: flagged, flagged, clean, flagged gives 1, 2,
        // 1.5, 2.5.
        if (sinceMove >= MOVE_WINDOW_MS || !player.isSprinting() || pushed || player.isInsideVehicle()) {
            state.buffer = Math.max(0.0D, state.buffer - 0.5D);
            return;
        }
        state.buffer += 1.0D;
        if (state.buffer >= BUFFER_LIMIT) {
            plugin.sendAlert(player, "GuiMove", String.format("clicked slot %d while sprinting (moved %dms before)",
                    event.getRawSlot(), sinceMove), event);
            state.buffer = 0.0D;
        }
    }

    public void cleanup(UUID uuid) {
        states.remove(uuid);
    }

    private static final class Clicks {
        /**
         * Half of Long.MIN_VALUE keeps now minus it from overflowing, so a player with no recorded
         * move never counts as moving.
         */
        long lastMoving = Long.MIN_VALUE / 2;
        double buffer;
    }
}
