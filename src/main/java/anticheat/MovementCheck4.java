/*
 * Flags a player who keeps rising faster than climbing allows, by counting their consecutive moves
 * on a ladder, vine or other climbable that rise more than the limit. Any move that rises less, is
 * not on a climbable, or belongs to an exempt player clears the count. Five counted moves in a row
 * raise an alert and start the count again, and quitting drops the player's count.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffectType;

/**
 * Fast climb: on a ladder or vine the player keeps rising faster than climbing allows, for longer
 * than the momentum of a jump lasts.
 */
public final class MovementCheck4 implements Listener {

    /** Climbing rises 0.1176 a move; a jump onto a ladder carries above 0.2 for at most three moves. */
    private static final double CLIMB_LIMIT = 0.2D;
    /**
     * Five moves are needed, so the at most three moves of jump momentum alone never reach an
     * alert.
     */
    private static final int STREAK_LIMIT = 5;

    private final Main plugin;
    /**
     * Per-player count of consecutive over-limit moves; an entry exists only while a streak is
     * running.
     */
    private final Map<UUID, Integer> streaks = new ConcurrentHashMap<>();

    public MovementCheck4(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !plugin.isCheckEnabled("movement", "fastclimb")) return;
        UUID id = player.getUniqueId();
        double rise = to.getY() - from.getY();
        // The test is strict: a rise of exactly 0.2 resets the streak, as does a normal climb of
        // 0.1176.
        if (rise <= CLIMB_LIMIT || !climbing(player, to) || exempt(player)) {
            streaks.remove(id);
            return;
        }
        // merge stores 1 for a player with no entry and otherwise adds one, so the fifth
        // over-limit move in a row returns 5 and alerts.
        int streak = streaks.merge(id, 1, Integer::sum);
        if (streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "FastClimb", String.format("climbed %.3f a move for %d moves", rise, streak), event);
            // Clearing after the alert means a further alert needs five more moves.
            streaks.remove(id);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        streaks.remove(event.getPlayer().getUniqueId());
    }

    private static boolean climbing(Player player, Location to) {
        Material feet = to.getBlock().getType();
        // Counts as climbing when the server says so or when the block at the destination is a
        // ladder or vine.
        return player.isClimbing() || feet == Material.LADDER || feet == Material.VINE;
    }

    private boolean exempt(Player player) {
        if (GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle()
                || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)
                || player.hasPotionEffect(PotionEffectType.LEVITATION)) return true;
        PlayerData data = plugin.getData(player);
        // With no player data, only the player-state exemptions above apply.
        return data != null && (data.isTeleportExempt() || data.isVelocityExempt());
    }
}
