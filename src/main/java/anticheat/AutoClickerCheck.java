package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * AutoClicker blocker ({@code autoclicker-blocker.*}): a player who clicks (swings) more than
 * {@code max-cps} times a second for longer than {@code sustain-time-seconds} is blocked until his
 * rate drops back: his hits are cancelled, or with {@code damage-reduction} scaled down by
 * max-cps / cps. Staff get an alert each second while a block lasts; with {@code warn-player} the
 * player is warned too.
 */
public final class AutoClickerCheck implements Listener {
    private static final long WARN_COOLDOWN_MS = 3000L;
    private static final long FLAG_INTERVAL_MS = 1000L;

    private final Main plugin;
    private final Map<UUID, ClickWindow> windows = new ConcurrentHashMap<>();
    private volatile boolean enabled;
    private volatile int maxCps;
    private volatile long sustainMs;
    private volatile boolean damageReduction;
    private volatile boolean warnPlayer;

    public AutoClickerCheck(Main plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        FileConfiguration config = plugin.getConfig();
        enabled = config.getBoolean("autoclicker-blocker.enabled", true);
        // max-cps is at least 1, so the damage ratio is defined. The sustain time is at least one
        // second; 3 gives 3000 ms.
        maxCps = Math.max(1, config.getInt("autoclicker-blocker.max-cps", 20));
        sustainMs = Math.max(1, config.getInt("autoclicker-blocker.sustain-time-seconds", 3)) * 1000L;
        damageReduction = config.getBoolean("autoclicker-blocker.damage-reduction", false);
        warnPlayer = config.getBoolean("autoclicker-blocker.warn-player", false);
    }

    public void resetPlayerData(UUID player) {
        windows.remove(player);
    }

    /**
     * MONITOR without ignoreCancelled, so swings cancelled by other listeners are counted too.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onSwing(PlayerAnimationEvent event) {
        if (!enabled || !plugin.isAnticheatEnabled()) return;
        Player player = event.getPlayer();
        ClickWindow window = windows.computeIfAbsent(player.getUniqueId(), id -> new ClickWindow());
        long now = System.currentTimeMillis();
        // While the block lasts staff are alerted once a second, so the alert filters see a
        // repeated signal rather than a single one.
        if (!window.click(now, maxCps, sustainMs) || !window.shouldFlag(now)) return;
        // The count right after this click, including it.
        int cps = window.cps(now);
        // The block in onAttack applies even when this check is disabled; only the alert depends
        // on it.
        if (plugin.isCheckEnabled("combat", "autoclicker")) {
            CombatCheck.flag(plugin, player, "AutoClicker", cps + " CPS for over " + sustainMs / 1000L + "s (max " + maxCps + ")", null);
        }
        if (warnPlayer && window.shouldWarn(now)) {
            player.sendMessage(plugin.getGradientPrefix() + " - You are clicking too fast (" + cps + " CPS, max " + maxCps + "): "
                    + (damageReduction ? "your damage is reduced." : "your hits are blocked."));
        }
    }

    /**
     * HIGH with ignoreCancelled: hits already cancelled by an earlier listener are left alone.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!enabled || !(event.getDamager() instanceof Player player)) return;
        ClickWindow window = windows.get(player.getUniqueId());
        long now = System.currentTimeMillis();
        // No window means the player has not swung since joining or since his data was reset.
        if (window == null || !window.isBlocked(now, maxCps)) return;
        if (damageReduction) {
            // With max 20 and 30 CPS, damage is multiplied by 0.667. The minimum of 1.0 means
            // damage is never raised.
            event.setDamage(event.getDamage() * Math.min(1.0, (double) maxCps / Math.max(1, window.cps(now))));
        } else {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        resetPlayerData(event.getPlayer().getUniqueId());
    }

    /** One player's clicks of the last second and whether he is blocked. */
    static final class ClickWindow {
        private final Deque<Long> clicks = new ArrayDeque<>();
        private long overSince = -1L;
        private boolean blocked;
        private long lastWarn = -1L;
        private long lastFlag = -1L;

        /** Counts a click; returns whether the player is blocked after it. */
        synchronized boolean click(long now, int maxCps, long sustainMs) {
            clicks.addLast(now);
            // update drops clicks older than a second and, when the rest are at or below the
            // maximum, clears the run and the block.
            if (update(now, maxCps)) {
                if (overSince < 0) overSince = now;
                // The block begins once the excess has lasted sustainMs: with 3000 ms, at the
                // first click three seconds after the rate first went over the maximum.
                blocked = now - overSince >= sustainMs;
            }
            return blocked;
        }

        /** Whether the player is blocked now; a rate back at or below the maximum lifts it. */
        synchronized boolean isBlocked(long now, int maxCps) {
            // Dropping old clicks here lifts a block as soon as the rate falls, even if the player
            // does not click again.
            update(now, maxCps);
            return blocked;
        }

        synchronized int cps(long now) {
            while (!clicks.isEmpty() && clicks.peekFirst() <= now - 1000L) clicks.removeFirst();
            return clicks.size();
        }

        synchronized boolean shouldFlag(long now) {
            if (lastFlag >= 0 && now - lastFlag < FLAG_INTERVAL_MS) return false;
            lastFlag = now;
            return true;
        }

        synchronized boolean shouldWarn(long now) {
            if (lastWarn >= 0 && now - lastWarn < WARN_COOLDOWN_MS) return false;
            lastWarn = now;
            return true;
        }

        /** Drops clicks older than a second; returns whether the rest exceed the maximum. */
        private boolean update(long now, int maxCps) {
            if (cps(now) > maxCps) return true;
            overSince = -1L;
            blocked = false;
            return false;
        }
    }
}
