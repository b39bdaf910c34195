package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;

/**
 * The combat score of a player from an ensemble of independent signs, each from 0 to 1: counted
 * combat alerts of the last 30 s, the last reliable reach verdict beyond reach, fast clicking at a
 * machine-like steady rhythm, and corroboration across checks. They combine as independent
 * evidence (noisy-OR): 1 - the product of (1 - weight × sign).
 */
public final class CheatEnsemble {
    private static final long ALERT_WINDOW_MS = 30_000L;
    private static final double ALERT_RATE = 0.35D;
    /** Reach excess (blocks) at which the sign is about 0.63. */
    private static final double REACH_SCALE = 0.25D;
    /** Clicks per second from which clicking counts, and the rate at which it is surely fast. */
    private static final int CPS_FLOOR = 9;
    private static final int CPS_CEILING = 20;
    /** Interval deviation (ms) under which a rhythm is machine-like. */
    private static final double STEADY_CLICKS_MS = 40.0D;
    private static final double ALERT_WEIGHT = 0.6D;
    private static final double REACH_WEIGHT = 0.7D;
    private static final double CLICK_WEIGHT = 0.5D;
    private static final double CORRELATION_WEIGHT = 0.4D;

    private CheatEnsemble() {
    }

    /** The combined score; 0 for a player without data. */
    public record EnsembleResult(double score) {}

    public static EnsembleResult evaluate(Player player, PlayerData data) {
        if (data == null) return new EnsembleResult(0.0D);
        long now = System.currentTimeMillis();
        int alerts = data.countRecentSignals("ensemble-" + EnsembleGate.SignalDomain.COMBAT.name().toLowerCase(Locale.ROOT),
                now, ALERT_WINDOW_MS);
        // Each alert adds less than the one before. For example, 2 alerts give 1 - e^-0.7 ≈ 0.50
        // and 6 give ≈ 0.88, but the sign never reaches 1.
        double alertSign = 1.0D - Math.exp(-ALERT_RATE * alerts);
        ReachEvaluator.ReachVerdict reach = data.lastReachVerdict();
        // An unreliable verdict, or one within reach, adds nothing. An excess of 0.25 blocks gives
        // ≈ 0.63 and 0.5 gives ≈ 0.86.
        double reachSign = reach != null && reach.reliable() && reach.excess() > 0.0D
                ? 1.0D - Math.exp(-reach.excess() / REACH_SCALE) : 0.0D;
        double clickSign = clickSign(data.getCPS(), data.getClickVariance());
        // Clamped so its factor stays between 0.6 and 1 whatever the data holds.
        double correlation = Math.max(0.0D, Math.min(1.0D, data.getCrossCheckCorrelationBonus()));
        // Every weight is below 1, so no factor reaches 0. With all four signs at 1 the product is
        // 0.4 × 0.3 × 0.5 × 0.6 = 0.036, so the score stays below 1.
        double clean = (1.0D - ALERT_WEIGHT * alertSign) * (1.0D - REACH_WEIGHT * reachSign)
                * (1.0D - CLICK_WEIGHT * clickSign) * (1.0D - CORRELATION_WEIGHT * correlation);
        return new EnsembleResult(1.0D - clean);
    }

    /** Fast clicking, weighed by how steady its rhythm is (a deviation of 0 ms, unmeasured, counts half). */
    private static double clickSign(int cps, double deviationMs) {
        if (cps <= CPS_FLOOR) return 0.0D;
        // For example, 14 CPS gives (14 - 9) / 11 ≈ 0.45, and 20 CPS or more gives 1.
        double fast = Math.min(1.0D, (cps - CPS_FLOOR) / (double) (CPS_CEILING - CPS_FLOOR));
        // A deviation of 20 ms gives 0.5, and 40 ms or more gives 0, which cancels even the
        // fastest clicking.
        double steady = deviationMs <= 0.0D ? 0.5D : Math.max(0.0D, 1.0D - deviationMs / STEADY_CLICKS_MS);
        return fast * steady;
    }
}
