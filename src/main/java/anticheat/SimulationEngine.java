package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;

/**
 * The movement simulation's settings, read from the configuration and kept until
 * {@link #reloadConfigCache()}: the prediction sensitivity (movement.advanced.prediction-sensitivity:
 * LOW, MEDIUM or HIGH) sets the tolerance every prediction allows beyond its predictor's own, and
 * lag compensation (movement.advanced.lag-compensation) widens it with the player's ping.
 */
public final class SimulationEngine {

    private static final double LOW_SENSITIVITY = 0.06D;
    private static final double MEDIUM_SENSITIVITY = 0.03D;
    private static final double HIGH_SENSITIVITY = 0.015D;
    /** Tolerance per millisecond of ping, and its cap. */
    private static final double PER_PING_MS = 0.0002D;
    private static final double MAX_PING_TOLERANCE = 0.08D;

    private final Main plugin;
    private volatile double sensitivityTolerance = MEDIUM_SENSITIVITY;
    private volatile boolean lagCompensation = true;

    public SimulationEngine(Main plugin) {
        this.plugin = plugin;
        reloadConfigCache();
    }

    public void reloadConfigCache() {
        String sensitivity = plugin.getConfig().getString("movement.advanced.prediction-sensitivity", "MEDIUM");
        sensitivityTolerance = switch (sensitivity == null ? "" : sensitivity.toUpperCase(Locale.ROOT)) {
            case "LOW" -> LOW_SENSITIVITY;
            case "HIGH" -> HIGH_SENSITIVITY;
            default -> MEDIUM_SENSITIVITY;
        };
        lagCompensation = plugin.getConfig().getBoolean("movement.advanced.lag-compensation", true);
    }

    /** The tolerance (blocks) a prediction for this player allows beyond the predictor's own. */
    double tolerance(PlayerData data) {
        double ping = lagCompensation && data != null ? data.getPing() : 0.0D;
        return sensitivityTolerance + Math.min(MAX_PING_TOLERANCE, ping * PER_PING_MS);
    }
}
