package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Flags the move of a ridden vehicle that its prediction does not explain. The move is predicted
 * once ({@link PredictionCache}) by the vehicle predictor {@link DomainSelector} picks; each move
 * farther from the prediction than its tolerance fills a buffer by the excess, others drain it,
 * and a full buffer is an alert: {@code BoatFly} when the vehicle rose beyond the prediction more
 * than it strayed sideways, {@code EntitySpeed} otherwise.
 */
public final class VehicleMovementCheck {

    private static final String BUFFER = "VehicleMovement";
    private static final double BUFFER_BASE = 1.0;
    /** Buffer added per block of excess. */
    private static final double BUFFER_PER_BLOCK = 4.0;
    private static final double ALERT_AT = 5.0;
    private static final double DECAY = 0.25;

    private VehicleMovementCheck() {
    }

    public static void check(Player player, PlayerData data, Location from, Location to, Main plugin) {
        // Missing arguments return without touching the buffer.
        if (player == null || data == null || from == null || to == null || plugin == null) return;
        if (!player.isInsideVehicle() || GameModes.isCreativeOrSpectator(player) || data.isTeleportExempt()
                || data.isLagSpiking()) {
            data.decrementBuffer(BUFFER, DECAY);
            return;
        }
        PredictionContext ctx = PredictionCache.process(player, data, from, to);
        // Without a usable prediction, or with the world unknown, the buffer stays as it is.
        if (ctx == null || !ctx.worldKnown() || ctx.unprotectedDomain() != Domain.NONE) return;
        // The deviation is already net of the predictor's own tolerance, so the excess is measured
        // on the raw offset between the move and the prediction, against the whole tolerance.
        double off = PhysicsMath.hypot3(ctx.offsetX(), ctx.offsetY(), ctx.offsetZ());
        double excess = off - ctx.toleranceUsed();
        if (excess <= 0.0) {
            data.decrementBuffer(BUFFER, DECAY);
            return;
        }
        // Vertical offset is compared against the size of the horizontal offset.
        String check = ctx.offsetY() > Math.hypot(ctx.offsetX(), ctx.offsetZ()) ? "BoatFly" : "EntitySpeed";
        // A disabled check returns before the buffer changes, so it neither fills nor drains.
        if (!plugin.isCheckEnabled("movement", check.toLowerCase(Locale.ROOT))) return;
        // An excess of 0.5 adds 1 + 2 = 3, so two such moves reach 6 and alert.
        data.incrementBuffer(BUFFER, BUFFER_BASE + excess * BUFFER_PER_BLOCK);
        if (data.getBuffer(BUFFER) < ALERT_AT) return;
        plugin.sendAlert(player, check, String.format(Locale.ROOT,
                "vehicle moved %.3f %.3f %.3f, predicted %.3f %.3f %.3f (off by %.3f, tolerance %.3f)",
                ctx.clientDx(), ctx.clientDy(), ctx.clientDz(), ctx.predictedDx(), ctx.predictedDy(), ctx.predictedDz(),
                off, ctx.toleranceUsed()), null);
        // After an alert the buffer sits at 2.5, so one more move with 0.375 excess reaches 5
        // again.
        data.setBuffer(BUFFER, ALERT_AT / 2.0);
    }
}
