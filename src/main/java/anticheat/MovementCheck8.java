/*
 * Flags a player who ignores Levitation by counting consecutive moves that do not rise while a
 * rising Levitation effect is active. A move clears the count when it rises at all, when the
 * effect is absent or pulls down, when the player is exempt, or when a solid block sits just above
 * the head. Ten counted moves raise an alert and start again, and quitting drops the count.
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
 * Anti-levitation: with Levitation on and nothing above the head, the player keeps not rising.
 */
public final class MovementCheck8 implements Listener {

    /**
     * Ten consecutive moves without rising are needed before an alert.
     */
    private static final int STREAK_LIMIT = 10;
    /** Amplifiers from 128 up make Levitation pull down. */
    private static final int LAST_RISING_AMPLIFIER = 127;

    private final Main plugin;
    /**
     * Per-player count of consecutive non-rising moves under Levitation.
     */
    private final Map<UUID, Integer> streaks = new ConcurrentHashMap<>();

    public MovementCheck8(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !plugin.isCheckEnabled("movement", "antilevitation")) return;
        UUID id = player.getUniqueId();
        PotionEffect levitation = player.getPotionEffect(PotionEffectType.LEVITATION);
        // Any rise, however small, resets the streak, while a move that keeps the same height
        // counts. Amplifiers above 127 reset too.
        if (levitation == null || levitation.getAmplifier() > LAST_RISING_AMPLIFIER || to.getY() > from.getY()
                || exempt(player) || blockedAbove(to, player.getHeight())) {
            streaks.remove(id);
            return;
        }
        int streak = streaks.merge(id, 1, Integer::sum);
        if (streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "AntiLevitation", String.format("no rise under Levitation %d for %d moves",
                    levitation.getAmplifier() + 1, streak), event);
            streaks.remove(id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        streaks.remove(event.getPlayer().getUniqueId());
    }

    private static boolean exempt(Player player) {
        return GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle()
                || player.isGliding() || player.isInWater() || player.isClimbing();
    }

    private static boolean blockedAbove(Location feet, double height) {
        // Probes 0.1 above the top of the head: feet at y 64.0 with height 1.8 test the block at y
        // 65 (point 65.9). The location is cloned so the event's destination is not moved.
        return !feet.clone().add(0.0D, height + 0.1D, 0.0D).getBlock().isPassable();
    }
}
