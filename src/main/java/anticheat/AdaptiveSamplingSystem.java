package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * How often each player's statistics are sampled: every second for a player with recent
 * violations or lowered trust, every five seconds for the others, and less often while the server
 * lags (by the TPS monitor's scale factor).
 */
public final class AdaptiveSamplingSystem {

    private static final long SUSPECT_INTERVAL_MS = 1000L;
    private static final long NORMAL_INTERVAL_MS = 5000L;
    private static final double SUSPECT_TRUST = 0.8;

    private final Main plugin;
    private final Map<UUID, Long> nextSample = new ConcurrentHashMap<>();

    public AdaptiveSamplingSystem(Main plugin) {
        this.plugin = plugin;
    }

    /** Whether the player is due a sample at now; if so, the next one is scheduled. */
    boolean shouldSample(Player player, PlayerData data, long now) {
        UUID id = player.getUniqueId();
        Long due = nextSample.get(id);
        // A player with no entry yet is due at once. The next time is counted from now, not from
        // the old due time, so samples missed while the player was idle never pile up.
        if (due != null && now < due) return false;
        boolean suspect = data.getRecentViolationCount() > 0 || data.getTrustScore() < SUSPECT_TRUST;
        TpsMonitor tps = plugin.getTpsMonitor();
        // Without a TPS monitor the intervals stay unscaled; with a scale factor of 2.0 a suspect
        // is sampled every 2000 ms instead of 1000 ms.
        double scale = tps == null ? 1.0 : tps.getScaleFactor();
        nextSample.put(id, now + (long) ((suspect ? SUSPECT_INTERVAL_MS : NORMAL_INTERVAL_MS) * scale));
        return true;
    }

    public void cleanup(UUID id) {
        if (id != null) nextSample.remove(id);
    }
}
