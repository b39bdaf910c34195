package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Offset-excess detector for players riding a boat. When the horizontal
 * offset between the prediction and the observed movement exceeds the
 * player's uncertainty plus a margin, the excess is added to a buffer;
 * a full buffer raises an alert.
 */
public final class OffsetExcessCheck extends Check2 {
    private static final String BUFFER_KEY = new String(decode(""), StandardCharsets.UTF_8);
    private static final String UNCERTAINTY_KEY = new String(decode(""), StandardCharsets.UTF_8);

    private static final double MIN_UNCERTAINTY = 0.05;
    private static final double UNCERTAINTY_FACTOR = 0.45;
    private static final double MIN_MARGIN = 0.025;
    // Offset-excess multiplied by this scalar before adding to the
    // per-player buffer.
    private static final double EXCESS_SCALE = 4.0;
    private static final double MAX_EXCESS_PENALTY = 1.6;
    private static final double HALF_BUFFER_ADD = 0.5;
    private static final double SMALL_DECREMENT = 0.4;
    private static final double MEDIUM_DECREMENT = 0.6;
    private static final double HALF_DECREMENT = 0.5;
    private static final double HALF_BUFFER_STEP = 0.5;
    private static final double ALERT_BUFFER_THRESHOLD = 3.0;
    private static final double SET_BUFFER_VALUE = 0.8;
    private static final int MIN_SIM_TICKS = 6;
    private static final long TELEPORT_GRACE_MS = 400L;
    private static final int VELOCITY_GRACE_TICKS = 10;

    public OffsetExcessCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decode(""), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decode(""), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        if (ctx == null) {
            return;
        }
        if (data == null) {
            return;
        }
        if (plugin() == null) {
            return;
        }
        if (!plugin().isCheckEnabled(category(), name())) {
            return;
        }
        if (!SimulationGate.simulationAllowed(plugin())) {
            return;
        }
        Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }
        Entity vehicle = GameModes.vehicle(player);
        // Only boat movement is reviewed; anything else drains the buffer.
        if (!(vehicle instanceof Boat)) {
            data.decrementBuffer(BUFFER_KEY, MEDIUM_DECREMENT);
            return;
        }
        if (GameModes.isCreativeOrSpectator(player)) {
            data.decrementBuffer(BUFFER_KEY, HALF_DECREMENT);
            return;
        }
        if (data.isMovementExempt() || data.isVelocityExempt() || data.isLagSpiking()) {
            data.decrementBuffer(BUFFER_KEY, SMALL_DECREMENT);
            return;
        }
        if (data.isMobile()) {
            data.decrementBuffer(BUFFER_KEY, SMALL_DECREMENT);
            return;
        }
        // Shortly after a teleport or velocity the buffer only drains.
        if (data.getTimeSinceTeleport() < TELEPORT_GRACE_MS) {
            data.decrementBuffer(BUFFER_KEY, SMALL_DECREMENT);
            return;
        }
        if (data.getTicksSinceVelocity() < VELOCITY_GRACE_TICKS) {
            data.decrementBuffer(BUFFER_KEY, SMALL_DECREMENT);
            return;
        }
        Domain contractDomain = ctx.unprotectedDomain();
        // Only ticks without an unprotected domain in a known world are reviewed.
        if (contractDomain != Domain.NONE || !ctx.worldKnown()) {
            return;
        }
        if (data.getSimTicks() < MIN_SIM_TICKS) {
            data.decrementBuffer(BUFFER_KEY, SMALL_DECREMENT);
            return;
        }
        double uncertainty = Math.max(MIN_UNCERTAINTY, data.getBuffer(UNCERTAINTY_KEY));
        if (data.uncertainty() != null) {
            uncertainty = Math.max(uncertainty, data.uncertainty().horizontal());
        }
        double margin = resolveMargin(uncertainty);
        double offsetX = ctx.offsetX();
        double offsetZ = ctx.offsetZ();
        double offset = Math.hypot(offsetX, offsetZ);
        double excess = resolveExcess(offset, uncertainty, margin);
        if (excess <= 0.0D) {
            data.decrementBuffer(BUFFER_KEY, HALF_BUFFER_STEP);
            return;
        }
        double penalty = Math.min(MAX_EXCESS_PENALTY, excess * EXCESS_SCALE);
        data.incrementBuffer(BUFFER_KEY, HALF_BUFFER_ADD + penalty);
        if (data.getBuffer(BUFFER_KEY) >= ALERT_BUFFER_THRESHOLD) {
            plugin().sendAlert(player, name(),
                String.format(new String(decode(""),
                        StandardCharsets.UTF_8), offset, uncertainty),
                null);
            data.setBuffer(BUFFER_KEY, SET_BUFFER_VALUE);
        }
    }

    /**
     * Margin allowed on top of the uncertainty: a share of the
     * uncertainty, but never below {@link #MIN_MARGIN}.
     */
    static double resolveMargin(double uncertainty) {
        return Math.max(MIN_MARGIN, uncertainty * UNCERTAINTY_FACTOR);
    }

    /**
     * Part of the offset beyond uncertainty and margin; non-positive
     * means the offset is within the accepted band.
     */
    static double resolveExcess(double offset, double uncertainty, double margin) {
        return offset - uncertainty - margin;
    }

    private static byte[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        int length = bytes.length;
        // XOR key (placeholder)
        byte[] key = new byte[16];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
