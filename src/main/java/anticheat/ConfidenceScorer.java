package anticheat;

import java.util.Locale;

/**
 * Turns a player's evidence into confidence scores from 0 to 1, one per kind of cheating: the
 * buffers and violation levels of two named checks with the counted alerts of their domain
 * ({@link EnsembleGate}'s signals), or the deviation the movement simulation keeps finding. A score
 * saturates: 1 - e^(-rate × evidence), so more evidence comes closer to 1 without reaching it.
 */
public final class ConfidenceScorer {
    /** A violation level counts as this much buffer, and so does a counted alert of the domain. */
    private static final double VL_WEIGHT = 0.5D;
    private static final double DOMAIN_ALERT_WEIGHT = 0.5D;
    /** The second check counts half as much as the first. */
    private static final double SECONDARY_WEIGHT = 0.5D;
    private static final long DOMAIN_WINDOW_MS = 30_000L;
    /** Saturation rate of the simulation deviation, in multiples of its baseline. */
    private static final double SIMULATION_RATE = 0.35D;

    private ConfidenceScorer() {
    }

    public static double scoreGenericMovement(PlayerData data, String primary, String secondary, double rate) {
        return score(data, primary, secondary, rate, EnsembleGate.SignalDomain.MOVEMENT);
    }

    public static double scorePacket(PlayerData data, String primary, String secondary, double rate) {
        return score(data, primary, secondary, rate, EnsembleGate.SignalDomain.PACKET);
    }

    public static double scoreWorld(PlayerData data, String primary, String secondary, double rate) {
        return score(data, primary, secondary, rate, EnsembleGate.SignalDomain.WORLD);
    }

    public static double scoreBedrock(PlayerData data, String primary, String secondary, double rate) {
        return score(data, primary, secondary, rate, EnsembleGate.SignalDomain.BEDROCK);
    }

    /**
     * The simulation's average deviation beyond its baseline, in multiples of the baseline, with
     * the buffer of the check that holds its excess.
     */
    public static double scoreSimulationDeviation(PlayerData data, double deviation, double baseline, double buffer) {
        if (data == null || !Double.isFinite(deviation)) return 0.0D;
        // The floor keeps a zero or negative baseline from dividing by zero.
        double unit = Math.max(baseline, PhysicsMath.REPORT_EPSILON);
        // Deviation 0.15 over baseline 0.05 gives 2, and buffer 2 adds 1. Evidence 3 scores 1 -
        // e^(-1.05), about 0.65.
        double evidence = Math.max(0.0D, deviation - baseline) / unit + VL_WEIGHT * Math.max(0.0D, buffer);
        return saturate(evidence, SIMULATION_RATE);
    }

    private static double score(PlayerData data, String primary, String secondary, double rate,
                                EnsembleGate.SignalDomain domain) {
        if (data == null) return 0.0D;
        // Locale.ROOT keeps the signal name the same under any server locale.
        int domainAlerts = data.countRecentSignals("ensemble-" + domain.name().toLowerCase(Locale.ROOT),
                System.currentTimeMillis(), DOMAIN_WINDOW_MS);
        // Primary buffer 2 with 2 violations gives 3, and a secondary with evidence 2 adds 1. Two
        // domain alerts add another 1, for a total of 5.
        double evidence = evidence(data, primary) + SECONDARY_WEIGHT * evidence(data, secondary)
                + DOMAIN_ALERT_WEIGHT * domainAlerts;
        return saturate(evidence, rate);
    }

    private static double evidence(PlayerData data, String check) {
        // A missing or empty check name adds no evidence, so a single-check score is allowed.
        if (check == null || check.isEmpty()) return 0.0D;
        Integer vl = data.getCheckViolationCounts().get(check);
        return Math.max(0.0D, data.getBuffer(check)) + VL_WEIGHT * (vl == null ? 0 : vl);
    }

    private static double saturate(double evidence, double rate) {
        // Negative rates and evidence are floored at 0, so the score stays within 0 up to, but
        // never reaching, 1.
        return 1.0D - Math.exp(-Math.max(0.0D, rate) * Math.max(0.0D, evidence));
    }
}
