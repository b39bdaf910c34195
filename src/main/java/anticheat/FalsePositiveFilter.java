package anticheat;

import com.alpha.novaac.Main;

import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.bukkit.entity.Player;

/**
 * Holds back lone low-confidence flags. A flag passes when its confidence alone is enough, or when
 * the same check flagged the same player at least once more within ten seconds: a repeated signal
 * is taken as real, a single one as noise. With debugging on, each held-back flag is logged.
 */
public final class FalsePositiveFilter {

    private static final double PASS_CONFIDENCE = 2.0;
    private static final long WINDOW_MS = 10_000L;
    private static final int REPEATS_NEEDED = 2;

    private static volatile boolean debug;
    private final Map<UUID, Map<String, Deque<Long>>> flags = new ConcurrentHashMap<>();

    public static void setDebugEnabled(boolean enabled) {
        debug = enabled;
    }

    /** Records a flag of check at now and returns the player's flags of it within the window, this one included. */
    public int record(Player player, String check, long now) {
        // Times are appended in call order, and the trimming below relies on now not going
        // backwards.
        Deque<Long> times = flags.computeIfAbsent(player.getUniqueId(), id -> new ConcurrentHashMap<>())
                .computeIfAbsent(check, k -> new ConcurrentLinkedDeque<>());
        times.addLast(now);
        Long oldest;
        while ((oldest = times.peekFirst()) != null && now - oldest > WINDOW_MS) times.pollFirst();
        // This is always at least 1, since this flag was just added.
        return times.size();
    }

    /** Whether a flag with this confidence and this many recent flags of its check is let through. */
    public boolean passes(Player player, String check, double confidence, int recentFlags) {
        // Example: a lone flag of confidence 1.5 is held back, while a second one within ten
        // seconds passes whatever its confidence.
        boolean pass = confidence >= PASS_CONFIDENCE || recentFlags >= REPEATS_NEEDED;
        Main plugin = Main.getInstance();
        if (!pass && debug && plugin != null) {
            plugin.getLogger().info(String.format(
                    "[FalsePositiveFilter] held back %s for %s (confidence %.2f, %d flag(s) in %d s)",
                    check, player.getName(), confidence, recentFlags, WINDOW_MS / 1000L));
        }
        return pass;
    }

    /**
     * This is the only place a player's flag times are removed.
     */
    public void cleanup(UUID id) {
        if (id != null) flags.remove(id);
    }
}
