package anticheat;

import java.util.Map;

/**
 * How sure an alert is, from about 0 (doubtful) to 4 (certain); 2 lets a lone flag through the
 * false-positive filters. It starts from the check's evidence (hard or heuristic), rises with the
 * player's earlier violations of the same check, corroboration from other checks and lost trust,
 * and falls while the player's connection or the server lags.
 */
public final class ConfidenceEstimator {

    private static final double HARD = 1.5;
    private static final double HEURISTIC = 0.9;
    private static final double UNREGISTERED = 1.2;
    private static final double MAX = 4.0;

    private ConfidenceEstimator() {}

    /**
     * check is the normalised key, displayCheck the name the check flagged with (violation counts
     * are kept per that name); info is scored by the caller.
     */
    public static double estimate(PlayerData data, String check, String displayCheck, String category,
                                  String info, TpsMonitor tps) {
        if (data == null) return 0.0;
        CheckRegistry.CheckDefinition definition = CheckRegistry.definitionFor(category, check);
        // Unregistered checks start between heuristic (0.9) and hard (1.5) evidence.
        double confidence = definition == null ? UNREGISTERED
                : "heuristic".equals(definition.evidence()) ? HEURISTIC : HARD;

        Map<String, Integer> violations = data.getCheckViolationCounts();
        Integer earlier = displayCheck == null || violations == null ? null : violations.get(displayCheck);
        // Each earlier violation adds 0.1, capped at 0.5 from five violations on.
        if (earlier != null) confidence += Math.min(0.5, 0.1 * earlier);
        confidence += 0.8 * data.getCrossCheckCorrelationBonus();
        // A trust score of 1 adds nothing; a trust score of 0 adds 0.5.
        confidence += 0.5 * (1.0 - data.getTrustScore());

        String cat = CheckRegistry.normalize(category);
        boolean lagSensitive = cat.equals("movement") || cat.equals("combat") || cat.equals("bedrock");
        if (lagSensitive && (data.isLagSpiking() || data.isConnectionUnstable())) confidence -= 0.4;
        // A scale factor above 1 lowers confidence in proportion.
        if (tps != null) confidence /= tps.getScaleFactor();
        // The result is clamped to 0..4 whatever the bonuses or penalties add up to.
        return Math.max(0.0, Math.min(MAX, confidence));
    }
}
