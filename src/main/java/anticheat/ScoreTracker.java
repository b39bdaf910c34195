package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Suspicion score of each player from combat flags: every flag adds points, and the score halves
 * every {@value #HALF_LIFE_MS} ms without flags.
 */
public final class ScoreTracker {
    private static final double HALF_LIFE_MS = 30_000.0;

    private final Map<UUID, double[]> scores = new ConcurrentHashMap<>();

    public void add(UUID player, double points, long now) {
        scores.compute(player, (id, entry) -> new double[]{decayed(entry, now) + points, now});
    }

    public double score(UUID player, long now) {
        return decayed(scores.get(player), now);
    }

    public void remove(UUID player) {
        scores.remove(player);
    }

    private static double decayed(double[] entry, long now) {
        if (entry == null) return 0.0;
        double elapsed = Math.max(0.0, now - entry[1]);
        return entry[0] * Math.pow(0.5, elapsed / HALF_LIFE_MS);
    }
}
