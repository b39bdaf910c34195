package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * Click damage limiter ({@code combat.attack-rate-limiter.*}): a player who attacks more than
 * {@code max-attack-tps} times a second for {@code sustain-ms} loses {@code damage-step-percent}
 * of his damage, one more step for each further sustain period. After {@code recovery-ms} at or
 * below the limit the damage comes back: in smart mode one step per recovery period, otherwise
 * all at once. The player is told at most once per {@code notification-cooldown-ms}.
 */
public final class AttackRateDamageLimiter {
    private static final String BASE = "combat.attack-rate-limiter.";

    private final Main plugin;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    public AttackRateDamageLimiter(Main plugin) {
        this.plugin = plugin;
    }

    /** Counts one attack (arm swing) of the player. */
    public void recordAttack(Player player, long now) {
        // The configuration is read on each call, so a reload takes effect at once. A disabled
        // limiter records nothing.
        Settings settings = Settings.from(plugin.getConfig());
        if (!settings.enabled()) return;
        states.computeIfAbsent(player.getUniqueId(), id -> new State()).attack(now, settings);
    }

    /** The factor (0..1) the player's melee damage is multiplied by now. */
    public double damageMultiplier(Player player, long now) {
        Settings settings = Settings.from(plugin.getConfig());
        State state = states.get(player.getUniqueId());
        // A player with no recorded attacks keeps full damage.
        if (!settings.enabled() || state == null) return 1.0;
        double multiplier = state.multiplier(now, settings);
        if (multiplier < 1.0 && state.shouldNotify(now, settings)) {
            player.sendMessage(plugin.getGradientPrefix() + " - You are attacking too fast: your damage is reduced by "
                    + Math.round((1.0 - multiplier) * 100.0) + "%.");
        }
        return multiplier;
    }

    public void cleanup(UUID player) {
        states.remove(player);
    }

    /** The limiter's configuration as read at one moment. */
    record Settings(boolean enabled, int maxAttacksPerSecond, long sustainMs, long recoveryMs, boolean smartMode,
                    double stepPercent, long notifyCooldownMs) {
        static Settings from(FileConfiguration config) {
            return new Settings(config.getBoolean(BASE + "enabled", false),
                    config.getInt(BASE + "max-attack-tps", 15),
                    config.getLong(BASE + "sustain-ms", 1250L),
                    config.getLong(BASE + "recovery-ms", 3000L),
                    config.getBoolean(BASE + "smart-mode", true),
                    config.getDouble(BASE + "damage-step-percent", 20.0),
                    config.getLong(BASE + "notification-cooldown-ms", 4000L));
        }
    }

    /** One player's attacks of the last second and his current reduction step. */
    static final class State {
        private final Deque<Long> attacks = new ArrayDeque<>();
        private long overSince = -1L;
        private long lastOver = -1L;
        private int level;
        private long lastNotice = -1L;

        synchronized void attack(long now, Settings settings) {
            attacks.addLast(now);
            while (attacks.peekFirst() <= now - 1000L) attacks.removeFirst();
            if (attacks.size() > settings.maxAttacksPerSecond()) {
                // overSince is the start of the current run over the limit; lastOver is the latest
                // attack over the limit, the time recovery counts from.
                if (overSince < 0) overSince = now;
                lastOver = now;
                if (now - overSince >= settings.sustainMs()) {
                    level = Math.min(level + 1, maxLevel(settings));
                    // The sustain timer restarts, so each further sustain period adds one step:
                    // with 1250 ms, steps at 1250 and 2500 ms of continuous excess.
                    overSince = now;
                }
            } else {
                // An attack at or below the limit ends the run but keeps the level; only
                // multiplier lowers it.
                overSince = -1L;
            }
        }

        synchronized double multiplier(long now, Settings settings) {
            // At least 1 ms, so the division below never divides by zero.
            long recovery = Math.max(1L, settings.recoveryMs());
            if (level > 0 && now - lastOver >= recovery) {
                // With 3000 ms recovery and 7000 ms since the last excess, periods is 2; smart
                // mode drops two steps.
                long periods = (now - lastOver) / recovery;
                level = settings.smartMode() ? (int) Math.max(0L, level - periods) : 0;
                // Only whole periods are used up, so the 1000 ms left over counts toward the next
                // step.
                lastOver += periods * recovery;
                overSince = -1L;
            }
            // Level 2 at 20% gives 0.6. Level times step may pass 100%, so the result is clamped
            // at 0.
            return Math.max(0.0, 1.0 - level * settings.stepPercent() / 100.0);
        }

        synchronized boolean shouldNotify(long now, Settings settings) {
            if (lastNotice >= 0 && now - lastNotice < settings.notifyCooldownMs()) return false;
            lastNotice = now;
            return true;
        }

        private static int maxLevel(Settings settings) {
            // The level at which damage reaches zero: 20% gives 5, 30% gives 4. A step below 1% is
            // treated as 1%, which gives 100.
            return (int) Math.ceil(100.0 / Math.max(1.0, settings.stepPercent()));
        }
    }
}
