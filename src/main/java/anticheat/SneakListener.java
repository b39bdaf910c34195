/*
 * Flags a player who keeps sneaking on the ground faster than a sneak speed limit for five moves
 * in a row. Each move event, seen at monitor priority after other plug-ins have had their say,
 * either clears the player's streak (not sneaking, airborne, exempt or within the limit) or adds
 * one over-limit move to it. At five moves an alert is raised and the count starts over. Quitting
 * removes the player's entry.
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Sneak: a sneaking player keeps walking on the ground faster than sneaking allows.
 */
public final class SneakListener implements Listener {

    /** Sneaking ground speed with Swift Sneak III, with a margin; Speed adds 20% a level. */
    private static final double SNEAK_SPEED_LIMIT = 0.17D;
    /**
     * Over-limit moves needed in a row; one slow, airborne or exempt move in between resets the
     * count.
     */
    private static final int STREAK_LIMIT = 5;

    private final Main plugin;
    /**
     * Only players in the middle of an over-limit run have an entry; any reset removes it.
     */
    private final Map<UUID, Integer> streaks = new ConcurrentHashMap<>();

    public SneakListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !plugin.isCheckEnabled("movement", "sneak")) return;
        UUID id = player.getUniqueId();
        // Any of these ends the run, so the streak only counts consecutive sneaking ground moves.
        if (!player.isSneaking() || !player.isOnGround() || exempt(player, from)) {
            streaks.remove(id);
            return;
        }
        // Only X and Z count, so climbing stairs or slabs while sneaking does not add speed.
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        // The limit rises 20% per Speed level: no effect gives 0.17, while Speed II (amplifier 1)
        // gives 0.17 × (1 + 0.2 × 2) = 0.238.
        double limit = SNEAK_SPEED_LIMIT * (1.0D + 0.2D * (speed == null ? 0 : speed.getAmplifier() + 1));
        // Sneaking right after sprinting slows the player over a few moves, hence the streak.
        if (horizontal <= limit) {
            streaks.remove(id);
            return;
        }
        // merge stores 1 when the player has no entry, otherwise adds one to the count.
        int streak = streaks.merge(id, 1, Integer::sum);
        if (streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "Sneak", String.format("sneaking at %.3f > %.3f for %d moves",
                    horizontal, limit, streak), event);
            // Clearing after the alert means the next alert needs five fresh over-limit moves.
            streaks.remove(id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        streaks.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Exempt while in creative or spectator mode, flying, riding, or flagged as velocity exempt by
     * the player data.
     */
    private boolean exempt(Player player, Location from) {
        if (GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle()) return true;
        PlayerData data = plugin.getData(player);
        if (data != null && data.isVelocityExempt()) return true;
        // Sneaking does not stop a slide on ice.
        return from.clone().subtract(0.0D, 0.5D, 0.0D).getBlock().getType().name().contains("ICE");
    }
}
