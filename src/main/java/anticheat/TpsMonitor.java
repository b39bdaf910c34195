package anticheat;

import org.bukkit.plugin.Plugin;

/**
 * Ticks per second measured from the tick clock: a task repeating every tick records when each
 * tick ran, and the rate is the number of ticks over the time they took, capped at 20. Until its
 * 5-second window is filled the server counts as healthy (20), as a server's own TPS average
 * starts at 20. Readable from any thread.
 */
public final class TpsMonitor implements Runnable {
    /**
     * Reported rates never exceed this, even when ticks come faster than every 50 ms.
     */
    private static final double MAX_TPS = 20.0;
    /** Ticks kept: 5 s at full speed, the span of {@link #getTPS()}. */
    private static final int HISTORY = 100;
    /** Ticks of {@link #getCurrentTPS()}: the last second at full speed. */
    private static final int CURRENT_WINDOW = 20;
    /** A gap between two ticks longer than three ticks' worth counts as a stall. */
    private static final long STALL_NANOS = 150_000_000L;

    private final Plugin plugin;
    private final long[] tickTimes = new long[HISTORY];
    private int count;
    private int next;
    /**
     * Long.MIN_VALUE means no stall has been seen yet.
     */
    private long lastStallNanos = Long.MIN_VALUE;
    private Object task;

    public TpsMonitor(Plugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void start() {
        // A second start is ignored; a fresh start clears the ring so ticks from before a stop are
        // not counted.
        if (task != null) return;
        count = 0;
        next = 0;
        task = FoliaScheduler.runTimer(plugin, this, 1L, 1L);
    }

    public synchronized void stop() {
        FoliaScheduler.cancel(task);
        task = null;
    }

    /** One tick of the clock; the repeating task calls it. */
    @Override
    public synchronized void run() {
        long now = System.nanoTime();
        if (count > 0) {
            // The slot before next holds the previous tick; count > 0 keeps the first tick from
            // reading an empty slot.
            long previous = tickTimes[(next - 1 + HISTORY) % HISTORY];
            if (now - previous > STALL_NANOS) lastStallNanos = now;
        }
        tickTimes[next] = now;
        next = (next + 1) % HISTORY;
        if (count < HISTORY) count++;
    }

    /** Ticks per second over the last 5 seconds. */
    public double getTPS() {
        return rate(HISTORY);
    }

    /** Ticks per second over the last second. */
    public double getCurrentTPS() {
        return rate(CURRENT_WINDOW);
    }

    /**
     * How much a lagging server widens thresholds: 20 / TPS, from 1.0 at full speed up to 2.0 at
     * 10 TPS or below.
     */
    public double getScaleFactor() {
        double tps = getTPS();
        // 15 TPS gives 20 / 15 = 1.33; 8 TPS is capped at 2.0.
        if (tps <= 0.0) return 2.0;
        return Math.max(1.0, Math.min(2.0, MAX_TPS / tps));
    }

    /** Whether a tick came more than 150 ms after the one before within the last windowMillis. */
    public synchronized boolean hadRecentStall(long windowMillis) {
        if (lastStallNanos == Long.MIN_VALUE) return false;
        return System.nanoTime() - lastStallNanos <= windowMillis * 1_000_000L;
    }

    private synchronized double rate(int window) {
        // Until the ring is full, every window reports 20.
        if (count < HISTORY) return MAX_TPS;
        long newest = tickTimes[(next - 1 + HISTORY) % HISTORY];
        // A window of n ticks spans n - 1 gaps: 20 ticks 50 ms apart span 950 ms, and 19 / 0.95 s
        // = 20 TPS.
        long oldest = tickTimes[(next - window + HISTORY) % HISTORY];
        long span = newest - oldest;
        // Keeps equal timestamps from dividing by zero.
        if (span <= 0) return MAX_TPS;
        return Math.min(MAX_TPS, (window - 1) * 1_000_000_000.0 / span);
    }
}
