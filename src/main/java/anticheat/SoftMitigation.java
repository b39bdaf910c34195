package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * Probability mitigation: while impossible actions are blocked
 * ({@code combat.probability-mitigation.enabled}), a hit of a suspicious attacker is cancelled with
 * a chance that grows with his suspicion score ({@link ScoreTracker}), up to
 * {@value #MAX_CHANCE}. It stays soft: never more than {@value #MAX_STREAK} hits in a row.
 */
public final class SoftMitigation {
    private static final double SCORE_FLOOR = 2.0;
    private static final double SCORE_SPAN = 8.0;
    private static final double MAX_CHANCE = 0.6;
    private static final int MAX_STREAK = 3;

    private final Main plugin;
    private final Map<UUID, Integer> streaks = new ConcurrentHashMap<>();

    public SoftMitigation(Main plugin) {
        this.plugin = plugin;
    }

    /** Cancels the attacker's hit by chance; true when it did. */
    public boolean mitigate(Player attacker, Cancellable event) {
        if (!plugin.isImpossibleActionBlockEnabled()) return false;
        UUID id = attacker.getUniqueId();
        double chance = chance(plugin.getSuspiciousPlayerTracker().score(id, System.currentTimeMillis()));
        int streak = streaks.getOrDefault(id, 0);
        // After three cancelled hits in a row, the next hit always goes through and clears the
        // streak below.
        if (streak < MAX_STREAK && ThreadLocalRandom.current().nextDouble() < chance) {
            plugin.cancelImpossibleCombat(event);
            streaks.put(id, streak + 1);
            return true;
        }
        // Any hit that is let through resets the streak, whether by chance or by the cap.
        streaks.remove(id);
        return false;
    }

    /** The chance (0..{@value #MAX_CHANCE}) that a hit is cancelled at this suspicion score. */
    static double chance(double score) {
        // Linear from a score of 2 up to 10. A score of 2 or less gives 0, a score of 6 gives (6 -
        // 2) / 8 * 0.6 = 0.3, and a score of 10 or more is capped at 0.6.
        return Math.max(0.0, Math.min(MAX_CHANCE, (score - SCORE_FLOOR) / SCORE_SPAN * MAX_CHANCE));
    }

    public void cleanup(UUID player) {
        streaks.remove(player);
    }
}
