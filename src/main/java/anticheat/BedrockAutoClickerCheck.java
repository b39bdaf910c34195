/*
 * Judges a Bedrock player's recent arm swings from the shared session on each run. It compares the
 * clicks in the last second against 24, and checks the mean and spread of the gaps between stored
 * swings. A run counts only when a swing arrived since the previous run. A suspicious run raises
 * the buffer and a clean one lowers it; above 4.0 it alerts.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * Bedrock auto clicker, from the player's arm swings: more than 24 a second, or at 8 or more a
 * second intervals so even (standard deviation under 12 ms over 15 intervals) that no finger or
 * tap produces them.
 */
public class BedrockAutoClickerCheck extends Check {

    static final String NAME = "BedrockAutoClicker";
    static final double ALERT_BUFFER = 4.0;
    private static final int MAX_CPS = 24;
    private static final int MIN_INTERVALS = 15;
    private static final double FAST_MEAN_MS = 125.0;
    private static final double MIN_DEVIATION_MS = 12.0;
    /** Gaps longer than this are pauses between bursts, not click intervals. */
    private static final long MAX_INTERVAL_MS = 500L;

    @Override public String getCheckName() { return "AutoClicker"; }
    @Override public String getCategory() { return "bedrock"; }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        Main plugin = Main.getInstance();
        BedrockSessionTracker.CombatSession session = BedrockSessionTracker.of(plugin, player);
        if (session == null || data == null) return;
        long now = System.currentTimeMillis();
        long since = session.advance(NAME, now);
        List<Long> swings = session.swings();
        if (swings.isEmpty() || swings.get(swings.size() - 1) <= since) {
            data.decrementBuffer(NAME, 0.05);
            return;
        }

        int cps = 0;
        // The session keeps 40 swings, so this count cannot exceed 40.
        for (long t : swings) if (now - t <= 1000L) cps++;
        int n = 0;
        double sum = 0.0;
        double squares = 0.0;
        // Gaps are taken over all stored swings on each run, not only new ones, so an even burst
        // keeps counting while it stays among the last 40.
        for (int i = 1; i < swings.size(); i++) {
            long interval = swings.get(i) - swings.get(i - 1);
            if (interval <= 0 || interval > MAX_INTERVAL_MS) continue;
            n++;
            sum += interval;
            squares += (double) interval * interval;
        }
        double mean = n == 0 ? 0.0 : sum / n;
        // This is the population standard deviation, the root of the mean square minus the squared
        // mean, and the max guards against a slightly negative result from rounding. Example: 16
        // swings exactly 100 ms apart give 15 intervals with mean 100 and deviation 0, which
        // counts as too even.
        double deviation = n == 0 ? 0.0 : Math.sqrt(Math.max(0.0, squares / n - mean * mean));
        boolean tooFast = cps > MAX_CPS;
        boolean tooEven = n >= MIN_INTERVALS && mean < FAST_MEAN_MS && deviation < MIN_DEVIATION_MS;

        if (tooFast || tooEven) {
            data.incrementBuffer(NAME, tooFast ? 1.5 : 1.0);
            if (data.getBuffer(NAME) > ALERT_BUFFER) {
                plugin.sendAlert(player, NAME, String.format("cps=%d (max %d), interval=%.1fms sd=%.1fms",
                        cps, MAX_CPS, mean, deviation), null);
                // Resetting to 1.5 means three more even runs in a row, or two too-fast ones,
                // alert again.
                data.setBuffer(NAME, 1.5);
            }
        } else {
            data.decrementBuffer(NAME, 0.5);
        }
    }
}
