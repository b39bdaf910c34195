package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Timer rule: a client sends one movement packet per 50 ms tick. Each packet adds a tick to the
 * player's balance and the real time since the packet before is taken off, so the balance is how
 * far the client's game clock has run ahead of real time. A late packet (lag) banks at most
 * {@value #LAG_CREDIT_MS} ms, which the burst that follows it uses up; a balance more than
 * {@value #LIMIT_MS} ms ahead (plus an allowance for jitter) is flagged and starts again at zero.
 */
public final class TimerCheck {
    private static final long TICK_MS = 50L;
    private static final long LIMIT_MS = 150L;
    private static final long LAG_CREDIT_MS = 1_000L;
    /** Jitter bunches packets together; its allowance is capped. */
    private static final long MAX_JITTER_ALLOWANCE_MS = 100L;

    /**
     * Static and shared. Entries stay until cleanup is called for the player.
     */
    private static final Map<UUID, long[]> BALANCES = new ConcurrentHashMap<>();

    private TimerCheck() {}

    /** Takes one movement packet that came {@code packetDeltaMs} after the one before. */
    public static void processTimer(Player player, PlayerData data, long packetDeltaMs, int ping,
                                    double pingVariance, Main plugin) {
        // A negative delta is ignored and leaves the balance unchanged.
        if (player == null || data == null || packetDeltaMs < 0L) return;
        long[] balance = BALANCES.computeIfAbsent(player.getUniqueId(), id -> new long[1]);
        long ahead;
        synchronized (balance) {
            // A server lag spike delays and then bunches packets, which says nothing of the client.
            if (data.isLagSpiking()) {
                balance[0] = 0L;
                return;
            }
            // Packets 40 ms apart add 10 ms each, so 16 of them reach 160 > 150 and flag. A packet
            // 2000 ms late gives 50 - 2000, which is clamped to -1000, so the burst after it can
            // gain 1000 ms before the balance climbs back to zero.
            balance[0] = Math.max(-LAG_CREDIT_MS, balance[0] + TICK_MS - packetDeltaMs);
            // Twice the ping variance, rounded and capped at 100, so the limit lies between 150
            // and 250 ms.
            long limit = LIMIT_MS + Math.min(MAX_JITTER_ALLOWANCE_MS, Math.round(pingVariance * 2.0));
            if (balance[0] <= limit) return;
            ahead = balance[0];
            // Starts again at zero after a flag.
            balance[0] = 0L;
        }
        // The alert is sent outside the lock.
        if (plugin != null) {
            plugin.sendAlert(player, "Timer", "clock " + ahead + "ms ahead (ping=" + ping + ")", null);
        }
    }

    /** Forgets the player's balance. */
    public static void cleanup(Player player) {
        if (player != null) BALANCES.remove(player.getUniqueId());
    }
}
