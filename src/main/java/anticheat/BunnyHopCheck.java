/*
 * Tracks each hop per player from take-off to landing and compares its average horizontal speed
 * per move with a limit raised by the Speed effect. A hop starts when a move leaves the ground
 * while rising, unless the take-off block is ice. Airborne moves add to the distance and move
 * count, and the landing move closes the hop. Three long, too-fast hops in a row alert and reset
 * the streak. Any short or slow hop also resets it, and exempt movement clears the hop in
 * progress.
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
 * Bunny hop: hop after hop, the horizontal speed through the air stays above what sprint-jumping
 * gives (plus the Speed effect).
 */
public final class BunnyHopCheck implements Listener {

    /** Average air speed (blocks per move) a sprint-jump stays under, and the Speed bonus per level. */
    private static final double HOP_SPEED_LIMIT = 0.50D;
    private static final double SPEED_LEVEL_BONUS = 0.10D;
    private static final int MIN_HOP_MOVES = 5;
    private static final int STREAK_LIMIT = 3;

    private final Main plugin;
    private final Map<UUID, Hops> hops = new ConcurrentHashMap<>();

    public BunnyHopCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || !plugin.isCheckEnabled("movement", "bunnyhop")) return;
        Hops state = hops.computeIfAbsent(player.getUniqueId(), id -> new Hops());
        // Ground is what the server's player reports, both for take-off and landing.
        boolean ground = player.isOnGround();
        if (exempt(player)) {
            state.inHop = false;
            state.streak = 0;
            state.wasGround = ground;
            return;
        }
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        if (!state.inHop) {
            // Ice under the take-off gives speeds no hop on other blocks reaches.
            if (state.wasGround && !ground && to.getY() > from.getY() && !onIce(from)) {
                state.inHop = true;
                state.distance = horizontal;
                state.moves = 1;
            }
        } else if (ground) {
            state.inHop = false;
            // The landing move is not added, so the average covers only airborne moves. Example: 6
            // air moves totalling 3.3 blocks average 0.55, over 0.50 without Speed.
            double average = state.distance / state.moves;
            // Speed II has amplifier 1, level 2, so the limit becomes 0.50 + 0.20 = 0.70.
            double limit = HOP_SPEED_LIMIT + SPEED_LEVEL_BONUS * speedLevel(player);
            if (state.moves >= MIN_HOP_MOVES && average > limit) {
                if (++state.streak >= STREAK_LIMIT) {
                    plugin.sendAlert(player, "BunnyHop", String.format("air speed %.3f > %.3f for %d hops",
                            average, limit, state.streak), event);
                    state.streak = 0;
                }
            } else {
                state.streak = 0;
            }
        } else {
            state.distance += horizontal;
            state.moves++;
        }
        // Recorded last so the next move's take-off test sees this move's ground state.
        state.wasGround = ground;
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        hops.remove(event.getPlayer().getUniqueId());
    }

    private static boolean exempt(Player player) {
        return GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.isInsideVehicle()
                || player.isGliding() || player.isRiptiding() || player.isInWater();
    }

    private static boolean onIce(Location feet) {
        // Looks half a block below the take-off feet; any material whose name contains ICE counts.
        return feet.clone().subtract(0.0D, 0.5D, 0.0D).getBlock().getType().name().contains("ICE");
    }

    private static int speedLevel(Player player) {
        PotionEffect speed = player.getPotionEffect(PotionEffectType.SPEED);
        // Amplifier is zero-based, so level is amplifier plus one and no effect gives level 0.
        return speed == null ? 0 : speed.getAmplifier() + 1;
    }

    private static final class Hops {
        boolean wasGround = true;
        boolean inHop;
        double distance;
        int moves;
        int streak;
    }
}
