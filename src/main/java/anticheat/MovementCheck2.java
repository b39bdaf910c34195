/*
 * Each move stores whether the player is on the ground now and compares it with the flag from the
 * previous move. A Step alert is raised only for a move that starts and ends on the ground, rises
 * more than 0.601 blocks, and comes from a player who is not exempt. The event is never cancelled,
 * and the per-player flag is dropped on quit.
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
import org.bukkit.potion.PotionEffectType;

/**
 * Step: from ground to ground the player rises more than the 0.6-block step height in one move.
 */
public final class MovementCheck2 implements Listener {

    private static final double STEP_HEIGHT = 0.6D;
    private static final double TOLERANCE = 0.001D;

    private final Main plugin;
    /** Whether the player's previous move ended on the ground. */
    private final Map<UUID, Boolean> lastGround = new ConcurrentHashMap<>();

    public MovementCheck2(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) return;
        boolean ground = player.isOnGround();
        // The map is updated before the enabled test, so the flag stays current while the check is
        // off; null means this is the first move seen for the player.
        Boolean wasGround = lastGround.put(player.getUniqueId(), ground);
        if (wasGround == null || !wasGround || !ground || !plugin.isCheckEnabled("movement", "step")) return;
        double rise = to.getY() - from.getY();
        // A rise of 0.602 alerts, while a rise of exactly 0.601 is let through by the tolerance.
        if (rise <= STEP_HEIGHT + TOLERANCE || exempt(player)) return;
        plugin.sendAlert(player, "Step", String.format("stepped up %.3f blocks", rise), event);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastGround.remove(event.getPlayer().getUniqueId());
    }

    private boolean exempt(Player player) {
        if (GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle()
                || player.isClimbing() || player.hasPotionEffect(PotionEffectType.JUMP_BOOST)) return true;
        PlayerData data = plugin.getData(player);
        // A player without data is not exempt.
        return data != null && (data.isTeleportExempt() || data.isVelocityExempt());
    }
}
