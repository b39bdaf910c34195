package anticheat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import anticheat.PacketCorrelationTimeline.PacketKind;

/**
 * The packets of one player in arrival order (movement, attacks, arm swings), kept for a few
 * seconds, and summarised over a window by {@link #snapshot}: how many moves and how regular they
 * came, how many attacks and how many of them had no arm swing beside them.
 */
public abstract class MovementTimeline {
    private static final long RETENTION_MS = 5_000L;
    private static final int MAX_ENTRIES = 512;
    /** A move this soon after the last one is well inside one 50 ms client tick. */
    static final long SHORT_INTERVAL_MS = 25L;
    /** A gap of three ticks without a move. */
    static final long LONG_INTERVAL_MS = 150L;
    /** An arm swing this close to an attack (either side) belongs to it. */
    static final long SWING_PAIR_MS = 100L;

    private record Entry(PacketKind kind, long time) {}

    private final Deque<Entry> entries = new ArrayDeque<>();

    /** Adds a packet that arrived at {@code time}; entries older than the retention are dropped. */
    public synchronized void record(PacketKind kind, long time) {
        entries.addLast(new Entry(kind, time));
        while (entries.size() > MAX_ENTRIES
                || (!entries.isEmpty() && time - entries.peekFirst().time() > RETENTION_MS)) {
            entries.pollFirst();
        }
    }

    /** Whether a packet of that kind arrived within the last {@code windowMs} before {@code now}. */
    public synchronized boolean hasRecent(PacketKind kind, long now, long windowMs) {
        for (Entry e : entries) {
            if (e.kind() == kind && e.time() <= now && now - e.time() <= windowMs) return true;
        }
        return false;
    }

    /** A summary of the packets that arrived in the {@code windowMs} up to {@code now}. */
    public TimelineSnapshot snapshot(long now, long windowMs) {
        List<Long> moves = new ArrayList<>();
        List<Long> attacks = new ArrayList<>();
        List<Long> swings = new ArrayList<>();
        synchronized (this) {
            for (Entry e : entries) {
                if (e.time() > now || now - e.time() > windowMs) continue;
                switch (e.kind()) {
                    case MOVEMENT -> moves.add(e.time());
                    case ATTACK -> attacks.add(e.time());
                    case ANIMATION -> swings.add(e.time());
                }
            }
        }
        int shortIntervals = 0;
        int longIntervals = 0;
        for (int i = 1; i < moves.size(); i++) {
            long gap = moves.get(i) - moves.get(i - 1);
            if (gap < SHORT_INTERVAL_MS) shortIntervals++;
            else if (gap > LONG_INTERVAL_MS) longIntervals++;
        }
        int unswung = 0;
        for (long attack : attacks) {
            boolean paired = false;
            for (long swing : swings) {
                if (Math.abs(swing - attack) <= SWING_PAIR_MS) { paired = true; break; }
            }
            if (!paired) unswung++;
        }
        long lastMove = moves.isEmpty() ? -1L : moves.get(moves.size() - 1);
        return new TimelineSnapshot(moves.size(), lastMove, shortIntervals, longIntervals, attacks.size(), unswung);
    }

    /** The packets of one window, counted. */
    public static final class TimelineSnapshot {
        private final int movementCount;
        private final long lastMovement;
        private final int shortMovementIntervals;
        private final int longMovementIntervals;
        private final int attackCount;
        private final int attacksWithoutAnimation;

        TimelineSnapshot(int movementCount, long lastMovement, int shortMovementIntervals,
                         int longMovementIntervals, int attackCount, int attacksWithoutAnimation) {
            this.movementCount = movementCount;
            this.lastMovement = lastMovement;
            this.shortMovementIntervals = shortMovementIntervals;
            this.longMovementIntervals = longMovementIntervals;
            this.attackCount = attackCount;
            this.attacksWithoutAnimation = attacksWithoutAnimation;
        }

        /** Whether the window's last move arrived within {@code withinMs} before {@code now}. */
        public boolean hasRecentMovement(long now, long withinMs) {
            return lastMovement >= 0L && now - lastMovement <= withinMs;
        }

        public int movementCount() { return movementCount; }
        /** Moves that came less than {@value MovementTimeline#SHORT_INTERVAL_MS} ms after the one before. */
        public int shortMovementIntervals() { return shortMovementIntervals; }
        /** Moves that came more than {@value MovementTimeline#LONG_INTERVAL_MS} ms after the one before. */
        public int longMovementIntervals() { return longMovementIntervals; }
        public int attackCount() { return attackCount; }
        public int attacksWithoutAnimation() { return attacksWithoutAnimation; }
    }
}
