/*
 * Flags a player who keeps sprinting while their food level is 6 or less, for three moves in a
 * row. Each move event at monitor priority either clears the streak (not sprinting, enough food,
 * barely moving or exempt) or adds one. At three an alert is raised and the count starts over.
 * Quitting removes the player's entry.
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
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Invalid sprint: the player keeps sprinting with a food level of 6 or less, where the game stops
 * sprinting.
 */
public final class SprintListener implements Listener {

    /**
     * Food of 7 or more allows sprinting, so only 6 or less counts.
     */
    private static final int MIN_SPRINT_FOOD = 7;
    /**
     * Bad moves needed in a row; this allows for the sprint flag lagging behind.
     */
    private static final int STREAK_LIMIT = 3;

    private final Main plugin;
    private final Map<UUID, Integer> streaks = new ConcurrentHashMap<>();

    public SprintListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !plugin.isCheckEnabled("movement", "invalidsprint")) return;
        UUID id = player.getUniqueId();
        // More than 0.2 blocks of horizontal travel in this move; standing still or slow steps do
        // not count as sprinting.
        boolean moving = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ()) > 0.2D;
        // Any of these resets the streak: creative or spectator mode, flying, riding, or not
        // meeting the conditions above.
        if (!player.isSprinting() || player.getFoodLevel() >= MIN_SPRINT_FOOD || !moving
                || GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle()) {
            streaks.remove(id);
            return;
        }
        // The sprint flag can trail the food drop by a move or two.
        int streak = streaks.merge(id, 1, Integer::sum);
        if (streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "InvalidSprint", String.format("sprinting with food %d for %d moves",
                    player.getFoodLevel(), streak), event);
            // Clearing after the alert means another alert needs three more bad moves.
            streaks.remove(id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        streaks.remove(event.getPlayer().getUniqueId());
    }
}
