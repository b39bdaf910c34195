package anticheat;

import com.alpha.novaac.Main;
import org.bstats.bukkit.Metrics;
import org.bstats.charts.AdvancedPie;
import org.bstats.charts.DrilldownPie;
import org.bstats.charts.SimplePie;
import org.bstats.charts.SingleLineChart;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.event.Listener;

/**
 * bStats metrics collector. Counters are drained into a cached snapshot
 * at most once per {@link #SNAPSHOT_TTL_MS}, and the charts read from it.
 */
public class CheatMetrics implements Listener {

    private static final long SNAPSHOT_TTL_MS = 60_000;

    // Sections of the checks config scanned for disabled checks.
    private static final String[] CATEGORIES = {
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)
    };
    private static final int TOP_FLAG_LIMIT = 3;

    // Keywords matched against lower-cased check names by categoryOf().
    private static final String[] FIRST_CATEGORY_KEYWORDS = {
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)
    };
    private static final String[] SECOND_CATEGORY_KEYWORDS = {
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)
    };
    private static final String[] THIRD_CATEGORY_KEYWORDS = {
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8),
            new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)
    };

    private final Main plugin;
    private final Metrics metrics;

    private final Map<String, AtomicInteger> flagCounts = new ConcurrentHashMap<>();

    private final AtomicInteger punishments = new AtomicInteger(0);
    private final AtomicInteger kicks = new AtomicInteger(0);
    private final AtomicInteger bans = new AtomicInteger(0);
    private final AtomicInteger tpsPauseCount = new AtomicInteger(0);
    private final AtomicInteger errorCount = new AtomicInteger(0);

    private double tpsSum;
    private long tpsSamples;

    private volatile int lastDisabledChecks = -1;

    private Snapshot cachedSnapshot;
    private long snapshotTimeMillis;

    public CheatMetrics(Main plugin) {
        this.plugin = plugin;
        this.metrics = new Metrics(plugin, 31002);

        metrics.addCustomChart(new SimplePie("plugin_version", () -> Main.VERSION));

        metrics.addCustomChart(new SimplePie("server_type", () -> {
            String v = Bukkit.getVersion();
            if (v.contains(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8))) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
            if (v.contains(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8))) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
            if (v.contains(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8))) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
            return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        }));

        metrics.addCustomChart(new SimplePie("bedrock_support", () ->
                (isPluginEnabled(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8))
                        || isPluginEnabled(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8))
                        || isPluginEnabled(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)))
                        ? new String(decode(""), java.nio.charset.StandardCharsets.UTF_8) : new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)));

        metrics.addCustomChart(new SimplePie("packet_library", () -> {
            boolean packetEvents = plugin.isUsingPacketEvents();
            boolean protocolLib  = isPluginEnabled(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8));
            if (packetEvents && protocolLib) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
            if (packetEvents) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
            if (protocolLib)  return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
            return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        }));

        metrics.addCustomChart(new AdvancedPie("flags_per_check", () -> {
            Map<String, Integer> snap = new HashMap<>(takeSnapshot().flags);
            return snap.isEmpty() ? null : snap;
        }));

        // Nested pie: outer = plugin version, inner = check name -> flag count.
        metrics.addCustomChart(new DrilldownPie("flags_by_version", () -> {
            Map<String, Integer> snap = new HashMap<>(takeSnapshot().flags);
            if (snap.isEmpty()) return null;
            Map<String, Map<String, Integer>> nested = new HashMap<>();
            nested.put(Main.VERSION, snap);
            return nested;
        }));

        metrics.addCustomChart(new SingleLineChart("total_flags", () -> takeSnapshot().totalFlags));
        metrics.addCustomChart(new SingleLineChart("punishments", () -> takeSnapshot().punishments));
        metrics.addCustomChart(new SingleLineChart("kicks", () -> takeSnapshot().kicks));
        metrics.addCustomChart(new SingleLineChart("bans", () -> takeSnapshot().bans));

        metrics.addCustomChart(new SimplePie("most_flagged_category", () -> {
            Map<String, Integer> totals = categoryTotals(takeSnapshot());
            String best = null;
            int bestVal = 0;
            for (Map.Entry<String, Integer> e : totals.entrySet()) {
                if (e.getValue() > bestVal) { bestVal = e.getValue(); best = e.getKey(); }
            }
            return best;
        }));

        metrics.addCustomChart(new AdvancedPie("flags_by_category", () -> {
            Map<String, Integer> totals = categoryTotals(takeSnapshot());
            totals.values().removeIf(v -> v <= 0);
            return totals.isEmpty() ? null : totals;
        }));

        metrics.addCustomChart(new SimplePie("rollback_enabled",
                () -> plugin.isRollbackEnabled()
                        ? new String(decode(""), java.nio.charset.StandardCharsets.UTF_8) : new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)));

        metrics.addCustomChart(new SimplePie("block_impossible_actions",
                () -> plugin.isImpossibleActionBlockEnabled()
                        ? new String(decode(""), java.nio.charset.StandardCharsets.UTF_8) : new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)));

        metrics.addCustomChart(new SimplePie("punishment_enabled",
                () -> plugin.punishmentBool(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), false)
                        ? new String(decode(""), java.nio.charset.StandardCharsets.UTF_8) : new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)));

        metrics.addCustomChart(new SimplePie("player_count_bucket",
                () -> playerCountBucket(Bukkit.getOnlinePlayers().size())));

        metrics.addCustomChart(new SingleLineChart("tracked_players",
                () -> plugin.getTrackedPlayerCount()));

        metrics.addCustomChart(new SimplePie("average_tps_bucket",
                () -> tpsBucket(takeSnapshot().averageTps)));

        metrics.addCustomChart(new SingleLineChart("tps_pause_triggered",
                () -> takeSnapshot().tpsPauses));

        metrics.addCustomChart(new SimplePie("checks_disabled_count",
                () -> disabledCountBucket(countDisabledChecks())));

        metrics.addCustomChart(new SimplePie("replay_enabled",
                () -> plugin.getConfig().getBoolean(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), true)
                        ? new String(decode(""), java.nio.charset.StandardCharsets.UTF_8) : new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)));

        metrics.addCustomChart(new SimplePie("autoclicker_blocker_enabled",
                () -> plugin.getConfig().getBoolean(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), true)
                        ? new String(decode(""), java.nio.charset.StandardCharsets.UTF_8) : new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)));

        metrics.addCustomChart(new SimplePie("client_brand_join_message_enabled",
                () -> plugin.getConfig().getBoolean(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), true)
                        ? new String(decode(""), java.nio.charset.StandardCharsets.UTF_8) : new String(decode(""), java.nio.charset.StandardCharsets.UTF_8)));

        // Nested pie: outer = player-count bucket, inner = the most flagged
        // checks, each counted once.
        metrics.addCustomChart(new DrilldownPie("top_flagged_checks_per_server_bucket", () -> {
            Map<String, Integer> current = takeSnapshot().flags;
            if (current.isEmpty()) return null;
            List<Map.Entry<String, Integer>> sorted = new ArrayList<>(current.entrySet());
            sorted.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
            Map<String, Integer> topSegment = new HashMap<>();
            int cap = Math.min(TOP_FLAG_LIMIT, sorted.size());
            for (int kx = 0; kx < cap; kx++) {
                topSegment.put(sorted.get(kx).getKey(), 1);
            }
            Map<String, Map<String, Integer>> outer = new HashMap<>();
            outer.put(playerCountBucket(Bukkit.getOnlinePlayers().size()), topSegment);
            return outer;
        }));

        metrics.addCustomChart(new SingleLineChart("errors_caught",
                () -> takeSnapshot().errors));
    }

    private static String playerCountBucket(int n) {
        if (n <= 0) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        if (n <= 10) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        if (n <= 50) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        if (n <= 100) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String tpsBucket(double t) {
        if (t < 0.0) return null;
        if (t >= 19.5) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        if (t >= 18.0) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static String disabledCountBucket(int n) {
        if (n <= 0) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        if (n <= 5) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        if (n <= 15) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        if (n <= 30) return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
    }

    private int countDisabledChecks() {
        try {
            org.bukkit.configuration.file.FileConfiguration cfg = plugin.getConfigManager().getConfig(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8));
            if (cfg == null) return Math.max(lastDisabledChecks, 0);
            int count = 0;
            for (String category : CATEGORIES) {
                ConfigurationSection sec = cfg.getConfigurationSection(category);
                if (sec == null) continue;
                for (String key : sec.getKeys(false)) {
                    ConfigurationSection chk = sec.getConfigurationSection(key);
                    if (chk == null) continue;
                    if (chk.isBoolean(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8))
                            && !chk.getBoolean(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8))) count++;
                }
            }
            lastDisabledChecks = count;
            return count;
        } catch (RuntimeException ex) {
            return Math.max(lastDisabledChecks, 0);
        }
    }

    /** Records a TPS sample for the average TPS chart. */
    public synchronized void recordTps(double tps) {
        if (Double.isNaN(tps) || tps <= 0) return;
        tpsSum += tps;
        tpsSamples++;
    }

    private boolean isPluginEnabled(String name) {
        return Bukkit.getPluginManager().isPluginEnabled(name);
    }

    private synchronized Snapshot takeSnapshot() {
        long now = System.currentTimeMillis();
        if (cachedSnapshot != null && (now - snapshotTimeMillis) <= SNAPSHOT_TTL_MS)
            return cachedSnapshot;

        Snapshot s = new Snapshot();

        for (Map.Entry<String, AtomicInteger> e : flagCounts.entrySet()) {
            int v = e.getValue().getAndSet(0);
            if (v > 0) {
                s.flags.put(e.getKey(), v);
                s.totalFlags += v;
            }
        }

        s.punishments = punishments.getAndSet(0);
        s.kicks = kicks.getAndSet(0);
        s.bans = bans.getAndSet(0);
        s.tpsPauses = tpsPauseCount.getAndSet(0);
        s.errors = errorCount.getAndSet(0);

        long n = tpsSamples;
        double sum = tpsSum;
        s.averageTps = n > 0 ? (sum / n) : -1.0;
        tpsSum = 0.0;
        tpsSamples = 0;

        cachedSnapshot = s;
        snapshotTimeMillis = now;
        return s;
    }

    private Map<String, Integer> categoryTotals(Snapshot s) {
        Map<String, Integer> totals = new HashMap<>();
        totals.put(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), 0);
        totals.put(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), 0);
        totals.put(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), 0);
        totals.put(new String(decode(""), java.nio.charset.StandardCharsets.UTF_8), 0);
        for (Map.Entry<String, Integer> e : s.flags.entrySet()) {
            totals.merge(categoryOf(e.getKey()), e.getValue(), Integer::sum);
        }
        return totals;
    }

    private String categoryOf(String check) {
        String name = check.toLowerCase(java.util.Locale.ROOT);
        if (containsAnyKeyword(name, FIRST_CATEGORY_KEYWORDS)) {
            return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        }
        if (containsAnyKeyword(name, SECOND_CATEGORY_KEYWORDS)) {
            return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        }
        if (containsAnyKeyword(name, THIRD_CATEGORY_KEYWORDS)) {
            return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
        }
        return new String(decode(""), java.nio.charset.StandardCharsets.UTF_8);
    }

    private boolean containsAnyKeyword(String name, String[] keywords) {
        for (int ix = 0, n = keywords.length; ix < n; ix++) {
            if (name.contains(keywords[ix])) return true;
        }
        return false;
    }

    public void addFlag(String check) {
        if (check == null) return;
        flagCounts.computeIfAbsent(check, k -> new AtomicInteger(0)).incrementAndGet();
    }

    public void addPunishment() { punishments.incrementAndGet(); }
    public void addKick() { kicks.incrementAndGet(); }
    public void addBan() { bans.incrementAndGet(); }
    public void addTpsPause() { tpsPauseCount.incrementAndGet(); }
    public void addError() { errorCount.incrementAndGet(); }

    private static final class Snapshot {
        final Map<String, Integer> flags = new HashMap<>();
        int totalFlags, punishments, kicks, bans;
        int tpsPauses, errors;
        double averageTps = -1.0;
    }

    private static byte[] decode(String base64) {
        byte[] raw = Base64.getDecoder().decode(base64);
        byte[] k = new byte[] { -100, -23, 47, 88, -68, 46, 92, 32, -12, 41, -34, 84, -126, -87, 56, 29 };
        for (int i = 0, n = raw.length; i < n; i++) {
            raw[i] = (byte) (raw[i] ^ k[i % k.length]);
        }
        return raw;
    }
}
