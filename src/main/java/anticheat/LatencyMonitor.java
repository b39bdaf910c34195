package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Backtrack latency guard: decides how far back in time a player's hits may be judged. The window
 * follows the player's smoothed ping; a ping that rises suddenly (as backtrack cheats raise it on
 * purpose to hit targets where they were) widens the window by at most {@value #SPIKE_ALLOWANCE_MS}
 * ms above that average, and never beyond {@value #MAX_WINDOW_MS} ms.
 */
public final class LatencyMonitor {
    static final long MAX_WINDOW_MS = 600L;
    private static final long SPIKE_ALLOWANCE_MS = 75L;
    /** Interpolation and tick delay on top of the ping. */
    private static final long BASE_WINDOW_MS = 100L;
    private static final double SMOOTHING = 0.1;

    private final Map<UUID, Double> averages = new ConcurrentHashMap<>();

    /** Records the player's current ping (ms) and returns the window (ms) for a hit made now. */
    public long window(UUID player, long ping) {
        // A negative ping counts as 0.
        long current = Math.max(0L, ping);
        Double previous = averages.get(player);
        // The first sample seeds the average with the ping itself.
        double average = previous == null ? current : previous;
        // Moves a tenth of the way to the new ping: an average of 100 and a ping of 300 store 120.
        averages.put(player, average + SMOOTHING * (current - average));
        // Uses the average from before this sample: average 100 and ping 300 give min(300, 175) =
        // 175, a window of 275 ms.
        long trusted = Math.min(current, (long) average + SPIKE_ALLOWANCE_MS);
        return Math.min(MAX_WINDOW_MS, BASE_WINDOW_MS + trusted);
    }

    public void cleanup(UUID player) {
        averages.remove(player);
    }
}
