package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Watches the rhythm of each player's clicks (swings) with a {@link ClickAnalyzer} and flags
 * AutoClick when the delays between them look generated rather than human; the analysis starts
 * over after each flag.
 */
public final class CpsMonitor implements Listener {
    private final Main plugin;
    private final Map<UUID, ClickAnalyzer> analyzers = new ConcurrentHashMap<>();

    public CpsMonitor(Main plugin) {
        this.plugin = plugin;
    }

    /** Starts listening to clicks. */
    public void start() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    /**
     * MONITOR priority: the handler only reads the swing and never changes the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerAnimationEvent event) {
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("combat", "autoclick")) return;
        Player player = event.getPlayer();
        // Swings while aimed at a block within vanilla reach are digging, not clicks.
        if (player.getTargetBlockExact(5) != null) return;
        // One analyzer per player, created on that player's first counted swing.
        ClickAnalyzer analyzer = analyzers.computeIfAbsent(player.getUniqueId(), id -> new ClickAnalyzer());
        ClickAnalyzer.ClickFeatures features;
        // The lock keeps record, test and reset together, so one suspicious sample flags only
        // once.
        synchronized (analyzer) {
            features = analyzer.recordClick(System.currentTimeMillis());
            if (!features.isSuspicious()) return;
            // After a flag the next verdict needs a fresh set of clicks.
            analyzer.reset();
        }
        // describe() formats with one of the code's hidden strings, so the detail is built here.
        CombatCheck.flag(plugin, player, "AutoClick", String.format(Locale.ROOT, "cv=%.3f n=%d",
                features.coefficientOfVariation, features.sampleSize), null);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropping the analyzer on quit means a returning player starts with no click history.
        analyzers.remove(event.getPlayer().getUniqueId());
    }
}
