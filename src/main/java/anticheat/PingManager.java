package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

/**
 * Transaction pings, one clock per player. Each ping the plug-in sends behind a packet of its own
 * (a packet teleport) carries a new id from the player's {@link TransactionClock}; the client
 * answers pings in the order it got them, so the last id it answered tells which of those packets
 * it has processed.
 */
public final class PingManager {
    private final Map<UUID, TransactionClock> clocks = new ConcurrentHashMap<>();

    /** The clocks need nothing of the plug-in; it is made only while PacketEvents is there. */
    public PingManager(Main plugin) {
    }

    /** The player's clock, made on first use. */
    public TransactionClock clockOf(UUID player) {
        // computeIfAbsent makes exactly one clock per player, even when two callers ask first at
        // the same time.
        return clocks.computeIfAbsent(player, id -> new TransactionClock());
    }

    public void cleanup(Player player) {
        if (player != null) clocks.remove(player.getUniqueId());
    }

    /** The ids sent to one player and not answered yet, and the last one answered. */
    public static final class TransactionClock {
        /** Beyond this many unanswered pings the oldest is taken as lost. */
        private static final int MAX_PENDING = 64;

        private final Deque<Integer> pending = new ArrayDeque<>();
        private int lastSent;
        /**
         * Volatile, so lastConfirmed() can read it without the lock.
         */
        private volatile int lastConfirmed;

        /** A new id for a ping about to be sent. Ids count down from -1, clear of vanilla's own. */
        public synchronized int next() {
            // Ids run -1, -2, -3 and so on; past MIN_VALUE + 1 they restart at -1, so an id is
            // never 0 or positive.
            lastSent = lastSent <= Integer.MIN_VALUE + 1 ? -1 : lastSent - 1;
            pending.addLast(lastSent);
            // The 65th unanswered ping drops the oldest one, and an answer to that one then
            // returns false.
            if (pending.size() > MAX_PENDING) pending.pollFirst();
            return lastSent;
        }

        /**
         * The client answered ping {@code id}: it is confirmed, with every ping sent before it.
         * False for an id this clock did not send or has dropped.
         */
        public synchronized boolean confirm(int id) {
            // This check guarantees that the loop below finds id and stops.
            if (!pending.contains(id)) return false;
            // Example: with pending [-1, -2, -3], confirm(-2) removes -1 and -2 and leaves [-3].
            // The Integer is unboxed, so ids compare by value.
            while (pending.pollFirst() != id) {
                // pings sent before the answered one are answered with it
            }
            lastConfirmed = id;
            return true;
        }

        /** The last id the client answered; 0 before the first answer. */
        public int lastConfirmed() { return lastConfirmed; }
    }
}
