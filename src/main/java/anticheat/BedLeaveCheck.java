/*
 * Tracks the UUIDs of players whose bed entry went through and forgets them when they leave the
 * bed or quit. While both the anticheat and the bedleave check are on, any move of a tracked
 * player within one world that covers more than 0.1 blocks is cancelled and alerted.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBedLeaveEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Bed leave: the player moves away while the server still has them lying in a bed, without the
 * bed being left first. The move is cancelled.
 */
public final class BedLeaveCheck implements Listener {

    /**
     * Moves of 0.1 blocks or less pass, so small position changes while lying down are not
     * flagged.
     */
    private static final double MOVE_TOLERANCE = 0.1D;

    private final Main plugin;
    private final Set<UUID> sleeping = ConcurrentHashMap.newKeySet();

    public BedLeaveCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEnter(PlayerBedEnterEvent event) {
        sleeping.add(event.getPlayer().getUniqueId());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onLeave(PlayerBedLeaveEvent event) {
        sleeping.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !sleeping.contains(player.getUniqueId())) return;
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("movement", "bedleave")) return;
        // Moves between worlds are skipped before the distance is measured.
        if (!WorldComparison.sameWorld(from, to) || from.distance(to) <= MOVE_TOLERANCE) return;
        event.setCancelled(true);
        plugin.sendAlert(player, "BedLeave", String.format("moved %.2f blocks while in bed", from.distance(to)), event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        sleeping.remove(event.getPlayer().getUniqueId());
    }
}
