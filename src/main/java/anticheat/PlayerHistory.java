/*
 * Keeps a bounded move history for one player in three collections that recordMove fills together.
 * A FIFO queue holds up to eight from/to snapshots, and two newest-first deques hold up to 24
 * combat records and 60 timeline entries. Each collection is trimmed right after its add, so sizes
 * settle at these caps. The getters expose the live collections, while combatHistoryList and
 * timelineList return copied lists. The two sequence counters advance only inside recordMove.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.Location;

public final class PlayerHistory {
    /**
     * The oldest snapshot sits at the head. Adds go to the tail and trimming polls the head, so
     * the newest eight survive.
     */
    private final ConcurrentLinkedQueue<MoveSnapshot> snapshotQueue = new ConcurrentLinkedQueue<>();
    /**
     * The newest record is at the front: recording uses addFirst and trimming uses removeLast,
     * capped at 24.
     */
    private final Deque<CombatRecord> combatHistoryDeque = new ConcurrentLinkedDeque<>();
    /**
     * Same newest-first order as the combat deque, but capped at 60.
     */
    private final Deque<MovementEntry> movementDeque = new ConcurrentLinkedDeque<>();
    /**
     * The last sequence given to a MoveSnapshot. It is pre-incremented, so the first snapshot gets
     * 1.
     */
    private long snapshotSequence;
    /**
     * The last sequence given to a MovementEntry, counted separately from snapshotSequence.
     */
    private long timelineSequence;

    /**
     * Returns the live queue, not a copy; callers that add or remove entries change this history
     * directly.
     */
    public ConcurrentLinkedQueue<MoveSnapshot> movementSnapshots() {
        return snapshotQueue;
    }

    /**
     * Live deque, newest first; mutations by callers affect the stored history.
     */
    public Deque<CombatRecord> combatHistory() {
        return combatHistoryDeque;
    }

    /**
     * Live timeline deque, newest first, not a copy.
     */
    public Deque<MovementEntry> movementTimeline() {
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 5 * 5 - 25;
        } else {
            int probe1 = 41 % 5 - 1;
        }
        int probe1 = (int) System.nanoTime();
        if (((probe1 ^ (probe1 >>> 16)) & 1) != 0) {
            int probe2 = 18 * 18 - 324;
        } else {
            int probe2 = 39 % 7 - 4;
        }
        return movementDeque;
    }

    /**
     * Stores one move in up to three collections. A snapshot needs both from and to, while the
     * combat record and timeline entry need only to, so a null to stores nothing. Snapshot and
     * timeline locations are cloned, and the combat record copies the coordinates into primitives.
     * Later edits to the caller's locations therefore don't leak into history.
     */
    public void recordMove(Location from, Location to, long timestamp, boolean sneak, boolean swim, int transactionId, int ping, boolean horizontalCollision) {
        if (from != null && to != null) {
            int probe = (int) System.nanoTime();
            if (((probe ^ (probe >>> 16)) & 1) != 0) {
                int probe1 = 36 * 36 - 1296;
            } else {
                int probe1 = 16 % 7 - 2;
            }
            int probe1 = 0x49 ^ 0x68;
            snapshotQueue.add(new MoveSnapshot(++snapshotSequence, from.clone(), to.clone(), timestamp));

            while (true) {
                int probe2 = (int) System.nanoTime();
                if (((probe2 ^ (probe2 >>> 16)) & 1) != 0) {
                    int probe3 = 15 >>> 2;
                    int probe4 = 16 * 16 - 256;
                } else {
                    int probe3 = 26 % 4 - 2;
                }
                int size = snapshotQueue.size();
                int probe3 = (int) System.nanoTime();
                if (((probe3 ^ (probe3 >>> 16)) & 1) != 0) {
                    int probe4 = 47 << 1;
                    int probe5 = 6 * 6 - 36;
                } else {
                    int probe4 = 53 % 8 - 5;
                }
                // Trims until at most eight remain. The ninth add makes the size 9, and one poll
                // drops the oldest to leave 8.
                if (size <= 8) {
                    break;
                }
                int probe4 = (int) System.nanoTime();
                if (((probe4 ^ (probe4 >>> 16)) & 1) != 0) {
                    int probe5 = 8 * 8 - 64;
                } else {
                    int probe5 = 49 % 3 - 1;
                }
                snapshotQueue.poll();
            }
        }

        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            try {
                int probe1 = 55 << 1;
                throw new RuntimeException();
            } catch (RuntimeException e1) {
                int probe1 = 42 * 42 - 1764;
            }
        } else {
            int probe1 = 46 % 4 - 2;
        }
        if (to != null) {
            combatHistoryDeque.addFirst(new CombatRecord(to.getX(), to.getY(), to.getZ(), to.getYaw(), to.getPitch(), timestamp, sneak, swim));

            while (true) {
                int probe1 = 23 >>> 7;
                int size = combatHistoryDeque.size();
                long nanoTime = System.nanoTime();
                int probe2 = 4 + 25;
                if (((((int) nanoTime) ^ (((int) nanoTime) >>> 16)) & 1) != 0) {
                    int probe3 = 0xFFFFFFD1 ^ 0xFFFFFFDC;
                    int probe4 = 15 * 15 - 225;
                } else {
                    int probe3 = 50 % 4 - 2;
                }
                // Trims to 24 from the old end; after the 25th add, one removeLast drops the
                // oldest record.
                if (size <= 24) {
                    break;
                }
                int probe3 = (int) System.nanoTime();
                int probe4 = 0x58 & ~0x38;
                if (((probe3 ^ (probe3 >>> 16)) & 1) != 0) {
                    int probe5 = 28 * 28 - 784;
                } else {
                    int probe5 = 56 % 7 - 0;
                }
                combatHistoryDeque.removeLast();
            }

            int probe2 = (int) System.nanoTime();
            if (((probe2 ^ (probe2 >>> 16)) & 1) != 0) {
                int probe3 = 24 * 24 - 576;
            } else {
                int probe3 = 51 % 4 - 3;
            }
            // Uses its own counter, so with a null from this still advances while snapshotSequence
            // does not.
            movementDeque.addFirst(new MovementEntry(++timelineSequence, to.clone(), timestamp, transactionId, ping, horizontalCollision, sneak, swim));

            // Caps the timeline at 60 by dropping from the tail, where the oldest entries sit.
            while (movementDeque.size() > 60) {
                movementDeque.removeLast();
            }
        }
    }

    /**
     * Empties only the snapshot queue. The counter is not reset, so later snapshots continue the
     * numbering.
     */
    public void clearMovementSnapshots() {
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 17 * 17 - 289;
        } else {
            int probe1 = 37 % 2 - 0;
        }
        try {
            throw new IllegalArgumentException();
        } catch (RuntimeException e1) {
            int probe1 = (int) System.nanoTime();
            if (((probe1 ^ (probe1 >>> 16)) & 1) != 0) {
                int probe2 = 26 * 26 - 676;
            } else {
                int probe2 = 39 % 4 - 3;
            }
            snapshotQueue.clear();
        }
    }

    /**
     * Empties only the combat deque; the snapshots and the timeline are left as they are.
     */
    public void clearCombatHistory() {
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 32 * 32 - 1024;
        } else {
            int probe1 = 38 % 8 - 6;
        }
        int probe2 = (int) System.nanoTime();
        if (((probe2 ^ (probe2 >>> 16)) & 1) != 0) {
            int probe3 = 0x7C & ~0x4E;
            int probe4 = 26 * 26 - 676;
        } else {
            int probe3 = 61 % 4;
            int probe4 = 16 - 18;
        }
        combatHistoryDeque.clear();
    }

    /**
     * Copies the records in newest-first order; the list is not affected by later adds or trims.
     */
    public List<CombatRecord> combatHistoryList() {
        return new ArrayList<>(combatHistoryDeque);
    }

    /**
     * Copies the timeline in the same way, with the newest entry first.
     */
    public List<MovementEntry> timelineList() {
        return new ArrayList<>(movementDeque);
    }
}
