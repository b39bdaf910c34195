package anticheat;

import com.alpha.novaac.Main;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.entity.Vehicle;

/**
 * The checks of one player and the dispatch of each hook of {@link Check2} to them.
 * {@link #registerDefaults()} creates the player's checks once; {@link JesusCheck},
 * {@link NoFallCheck} and {@link NoSlowCheck} create their own delegates ({@link BoatMovementCheck2},
 * {@link FallDamageCheck}, {@link SpeedCheck}) and hand them every move, so those are not created
 * twice. A check that throws is logged once and does not keep the hook from the others.
 */
public final class CheckSet {

    /**
     * Static, so a check class that fails is logged once for the whole server, not once per
     * player.
     */
    private static final Set<Class<?>> REPORTED = ConcurrentHashMap.newKeySet();

    private final PlayerData data;
    /**
     * An immutable list behind a volatile field, so dispatch reads it without a lock. Until
     * registerDefaults runs, every hook reaches no check.
     */
    private volatile List<Check2> checks = List.of();

    public CheckSet(PlayerData data) {
        this.data = data;
    }

    public synchronized void registerDefaults() {
        // A second call does nothing, so no check is created twice.
        if (!checks.isEmpty()) return;
        checks = List.of(
                new AirJumpCheck(data), new AutoClickerCheck2(data), new BadPacketsAdapter(data), new BlockCheck(data),
                new BounceHackCheck(data), new ConfigGatedCheck(data), new CriticalsCheck(data), new EmptyCheck(data),
                new GlideJumpPatternCheck(data), new GroundSpoofCheck(data), new HighJumpCheck(data),
                new HitboxPacketCheck(data), new JesusCheck(data), new NoFallCheck(data), new NoSlowCheck(data),
                new OffsetExcessCheck(data), new PacketOrderAdapter(data), new ReceiveCheck(data), new SpeedCheck2(data),
                new TimerCheck2(data), new VelocityCheck(data));
    }

    /** Whether a check of that name is in the set. */
    public boolean has(String name) {
        for (Check2 check : checks) {
            // An exact, case-sensitive match against each check's name().
            if (check.name().equals(name)) return true;
        }
        return false;
    }

    /**
     * A received packet; {@code wrapper} is the packet event (or, for an attack, the damage event).
     * {@link PacketOrderAdapter} and {@link ReceiveCheck} both hand packets to
     * {@link CombatPacketChecks}; ReceiveCheck takes the OTHER ones (as it does once registered), so
     * PacketOrderAdapter is not called for those and no packet reaches it twice.
     */
    public void dispatchPacket(PredictionContext ctx, PacketKind kind, Object wrapper) {
        each(check -> {
            // OTHER packets skip PacketOrderAdapter and every other kind skips ReceiveCheck; all
            // other checks get every kind.
            if (kind == PacketKind.OTHER ? !(check instanceof PacketOrderAdapter) : !(check instanceof ReceiveCheck)) {
                check.onPacket(ctx, kind, wrapper);
            }
        });
    }

    public void dispatchPostPrediction(PredictionContext ctx) {
        each(check -> check.onPostPrediction(ctx));
    }

    public void dispatchRotation(PredictionContext ctx) {
        each(check -> check.onRotation(ctx));
    }

    public void dispatchBlockPlace(PredictionContext ctx, Object wrapper) {
        each(check -> check.onBlockPlace(ctx, wrapper));
    }

    public void dispatchBlockBreak(PredictionContext ctx, Object wrapper) {
        each(check -> check.onBlockBreak(ctx, wrapper));
    }

    /** A move of the vehicle the player rides: predicted once (through {@link PredictionCache}), then handed on after prediction. */
    public void dispatchVehicleMove(Player player, Vehicle vehicle, Location from, Location to) {
        if (data == null || player == null || vehicle == null || from == null || to == null) return;
        // When the cache yields no context, the move reaches no check.
        PredictionContext ctx = PredictionCache.process(player, data, from, to);
        if (ctx != null) dispatchPostPrediction(ctx);
    }

    private void each(Consumer<Check2> hook) {
        for (Check2 check : checks) {
            try {
                // Only RuntimeException is caught; an Error still stops the hook for the remaining
                // checks.
                hook.accept(check);
            } catch (RuntimeException failure) {
                // add is true only for the first failure of a class.
                if (REPORTED.add(check.getClass())) {
                    Main plugin = Main.getInstance();
                    // Falls back to a plain logger when the plug-in instance is not set.
                    Logger log = plugin != null ? plugin.getLogger() : Logger.getLogger(CheckSet.class.getName());
                    log.log(Level.WARNING, "[NovaAC] " + check.getClass().getSimpleName()
                            + " failed (later failures of this check are not logged)", failure);
                }
            }
        }
    }
}
