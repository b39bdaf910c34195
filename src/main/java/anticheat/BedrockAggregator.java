package anticheat;

/**
 * Combines the Bedrock combat checks: when two or more of them are at least halfway to an alert,
 * the player gets a "bedrock-aggregate" signal (at most one every two seconds) and combat
 * correlation, which the alert confidence and the false-positive filter read.
 */
public final class BedrockAggregator {

    private static final String SIGNAL = "bedrock-aggregate";
    private static final long SIGNAL_SPACING_MS = 2000L;
    /**
     * BUFFERS and ALERT_BUFFERS are paired by index, so both arrays must keep the same order.
     */
    private static final String[] BUFFERS = {
            BedrockAimCheck.NAME, BedrockAimAssistCheck.NAME, BedrockAutoClickerCheck.NAME, BedrockJitterCheck.NAME};
    private static final double[] ALERT_BUFFERS = {
            BedrockAimCheck.ALERT_BUFFER, BedrockAimAssistCheck.ALERT_BUFFER,
            BedrockAutoClickerCheck.ALERT_BUFFER, BedrockJitterCheck.ALERT_BUFFER};

    private BedrockAggregator() {}

    public static void bedrockAggregate(PlayerData data) {
        if (data == null || !data.isBedrockPlayer()) return;
        double combined = 0.0;
        int active = 0;
        for (int i = 0; i < BUFFERS.length; i++) {
            // This is the fraction of the way to an alert, capped at 1. A buffer of 1.5 against
            // 3.0 gives 0.5, which counts as active. Combined ranges from 0 to 4.
            double level = Math.min(1.0, data.getBuffer(BUFFERS[i]) / ALERT_BUFFERS[i]);
            combined += level;
            if (level >= 0.5) active++;
        }
        long now = System.currentTimeMillis();
        // At most one signal is sent per two seconds, however many runs see two active checks.
        if (active < 2 || data.countRecentSignals(SIGNAL, now, SIGNAL_SPACING_MS) > 0) return;
        // Two checks at full give combined 2.0: a signal weight of 1.0 and correlation of 0.2.
        data.registerSignal(SIGNAL, combined * 0.5, now);
        data.addCombatCorrelation(0.1 * combined);
    }
}
