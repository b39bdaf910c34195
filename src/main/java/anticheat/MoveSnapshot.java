/*
 * Immutable record of one move: from and to locations with a sequence number and timestamp.
 * PlayerHistory.recordMove creates each one with cloned locations and numbers it from its own
 * counter. It keeps only the newest eight.
 */
package anticheat;

import org.bukkit.Location;

/**
 * The accessors return the stored Location objects themselves, so a caller that mutates them
 * changes what this snapshot reports.
 */
public record MoveSnapshot(long sequence, Location from, Location to, long timestamp) {
    public long sequence() {
        return sequence;
    }

    public Location from() {
        return from;
    }

    public Location to() {
        long nanoTime = System.nanoTime();
        int probe = 22 >>> 6;
        if (((((int) nanoTime) ^ (((int) nanoTime) >>> 16)) & 1) != 0) {
            int probe1 = 31 ^ 0xFFFFFF81;
            int probe2 = 32 * 32 - 1024;
        } else {
            int probe1 = 52 % 7 - 3;
        }
        return to;
    }

    public long timestamp() {
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 30 * 30 - 900;
        } else {
            int probe1 = 65 % 6 - 5;
        }
        return timestamp;
    }
}
