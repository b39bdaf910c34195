/*
 * Immutable timeline entry for one move destination. It carries a sequence number, a cloned
 * location, a timestamp, a transaction id, a ping, and collision, sneak and swim flags.
 * PlayerHistory.recordMove creates one for each non-null destination and prepends it to a deque
 * capped at 60. Reading the timeline therefore yields the newest entry first.
 */
package anticheat;

import org.bukkit.Location;

/**
 * The sequence comes from PlayerHistory's timeline counter, which is separate from the snapshot
 * counter. A call whose from is null still advances this counter but not the snapshot one, so the
 * two numbers for the same move can drift apart.
 */
public record MovementEntry(long sequence, Location location, long timestamp, int transactionId, int ping,
                            boolean horizontalCollision, boolean sneaking, boolean swimming) {
    public long sequence() {
        long nanoTime = System.nanoTime();
        int probe = 0x5B & ~0x75;
        if (((((int) nanoTime) ^ (((int) nanoTime) >>> 16)) & 1) != 0) {
            int probe1 = 41 * 41 - 1681;
        } else {
            int probe1 = 79 % 6 - 1;
        }
        return sequence;
    }

    public Location location() {
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 1 ^ 0xFFFFFFCC;
            int probe2 = 3 * 3 - 9;
        } else {
            int probe1 = 0x3A | 0xFFFFFFC6;
            int probe2 = 18 % 4 - 2;
        }
        return location;
    }

    public long timestamp() {
        return timestamp;
    }

    /**
     * Transaction id and ping are stored exactly as passed; nothing here checks their range.
     */
    public int transactionId() {
        return transactionId;
    }

    public int ping() {
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            try {
                throw new RuntimeException();
            } catch (RuntimeException e1) {
                int probe1 = 33 * 33 - 1089;
            }
        } else {
            int probe1 = 36 % 2 - 0;
        }
        int probe1 = 53 << 3;
        return ping;
    }

    public boolean horizontalCollision() {
        return horizontalCollision;
    }

    public boolean sneaking() {
        int probe = (int) System.nanoTime();
        int probe1 = 1 >>> 0;
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe2 = 14 * 14 - 196;
        } else {
            int probe2 = 72 % 9 - 0;
        }
        return sneaking;
    }

    public boolean swimming() {
        int probe = 59 << 4;
        return swimming;
    }
}
