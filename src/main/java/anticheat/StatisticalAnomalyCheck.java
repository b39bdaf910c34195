package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Statistics of a player's attack click intervals, sampled as the {@link AdaptiveSamplingSystem}
 * schedules (it starts its own sweep, once a second). At 8 clicks a second or more, human clicking
 * varies and leans to long gaps (skewed, heavy tailed); an auto clicker is either too even
 * (coefficient of variation under 0.07) or drawn from a flat random range (kurtosis below -1 with
 * no skew). Anomalies are flagged as the combat auto-clicker check.
 */
public final class StatisticalAnomalyCheck {

    private static final String BUFFER = "StatAnomaly";
    private static final String ALERT = "AutoClicker (Stats)";
    private static final int MIN_SAMPLES = 15;
    private static final double FAST_MEAN_MS = 125.0;
    private static final double MIN_VARIATION = 0.07;
    private static final double FLAT_KURTOSIS = -1.0;
    private static final double FLAT_SKEW = 0.2;
    private static final double ALERT_BUFFER = 3.0;

    private final Main plugin;
    /** The last attack time each player was analysed at, so the same clicks are not judged twice. */
    private final Map<UUID, Long> analysedAttack = new ConcurrentHashMap<>();

    public StatisticalAnomalyCheck(Main plugin) {
        this.plugin = plugin;
        // First sweep after 100 ticks, then every 20 ticks.
        FoliaScheduler.runTimer(plugin, this::sweep, 100L, 20L);
    }

    private void sweep() {
        if (!plugin.isAnticheatEnabled() || plugin.isTpsPauseActive()
                || !plugin.isCheckEnabled("combat", "autoclicker")) return;
        AdaptiveSamplingSystem sampling = plugin.getAdaptiveSamplingSystem();
        long now = System.currentTimeMillis();
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            PlayerData data = plugin.getData(player);
            if (data == null || data.isBedrockPlayer() || GameModes.isCreativeOrSpectator(player)) continue;
            if (sampling != null && !sampling.shouldSample(player, data, now)) continue;
            analyse(player, data);
        }
    }

    private void analyse(Player player, PlayerData data) {
        long lastAttack = data.getLastAttackTime();
        // put returns the previous value. If there has been no attack since the last analysis, the
        // same samples would add to the buffer again, so they are skipped.
        Long analysed = analysedAttack.put(player.getUniqueId(), lastAttack);
        if (analysed != null && analysed == lastAttack) return;
        // Works on a copy, so samples added meanwhile do not disturb the loops.
        List<Long> intervals = new ArrayList<>(data.clickSamples);
        int n = intervals.size();
        if (n < MIN_SAMPLES) return;
        double mean = 0.0;
        for (long v : intervals) mean += v;
        mean /= n;
        // A mean of 125 ms or more is under 8 clicks a second and is not judged. Zero or less
        // would break the ratios below.
        if (mean <= 0.0 || mean >= FAST_MEAN_MS) return;
        double m2 = 0.0, m3 = 0.0, m4 = 0.0;
        for (long v : intervals) {
            double d = v - mean;
            m2 += d * d;
            m3 += d * d * d;
            m4 += d * d * d * d;
        }
        // Population moments, divided by n and not n - 1.
        m2 /= n;
        m3 /= n;
        m4 /= n;
        double deviation = Math.sqrt(m2);
        double variation = deviation / mean;
        // With zero variance, skew and kurtosis are set to 0. Identical intervals are still caught
        // as too even, since their variation is 0.
        double skew = m2 == 0.0 ? 0.0 : m3 / Math.pow(m2, 1.5);
        // Excess kurtosis: a normal distribution gives 0 and a flat uniform range about -1.2,
        // which is below the -1 threshold.
        double kurtosis = m2 == 0.0 ? 0.0 : m4 / (m2 * m2) - 3.0;
        boolean tooEven = variation < MIN_VARIATION;
        // m2 > 0 keeps identical intervals from counting as flat as well.
        boolean flat = m2 > 0.0 && kurtosis < FLAT_KURTOSIS && Math.abs(skew) < FLAT_SKEW;

        if (tooEven || flat) {
            data.incrementBuffer(BUFFER, 1.0);
            if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
                plugin.sendAlert(player, ALERT, String.format("cv=%.3f kurtosis=%.2f skew=%.2f cps=%.1f",
                        variation, kurtosis, skew, 1000.0 / mean), null);
                // Set to 1 rather than 0, so two more anomalous analyses raise the next alert.
                data.setBuffer(BUFFER, 1.0);
            }
        } else {
            // An ordinary sample takes off half a point, so two ordinary samples offset one
            // anomaly.
            data.decrementBuffer(BUFFER, 0.5);
        }
    }

    public void cleanup(UUID id) {
        if (id != null) analysedAttack.remove(id);
    }
}
