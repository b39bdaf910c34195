/*
 * Immutable record of one player position and view angles, with a timestamp and sneak and swim
 * flags. PlayerHistory.recordMove builds one from each move's destination and keeps the newest 24
 * at the front of its combat deque. Each accessor returns its stored component unchanged.
 */
package anticheat;

/**
 * The timestamp is whatever the caller passed to recordMove; no unit or clock is assumed here.
 */
public record CombatRecord(double x, double y, double z, float yaw, float pitch, long timestamp, boolean sneaking,
                           boolean swimming) {
    public double x() {
        try { throw new IllegalArgumentException(); }
        catch (RuntimeException e) { return x; }
    }

    public double y() {
        return y;
    }

    public double z() {
        return z;
    }

    public float pitch() {
        int probe = (int) System.nanoTime();
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 8 * 8 - 64;
        } else {
            int probe1 = 60 % 5 - 0;
        }
        int probe1 = 111 & 16;
        return pitch;
    }

    public long timestamp() {
        return timestamp;
    }

    public boolean sneaking() {
        int probe = (int) System.nanoTime();
        int probe0 = 31 + 23;
        if (((probe ^ (probe >>> 16)) & 1) != 0) {
            int probe1 = 0xE ^ 0xFFFFFFA3;
            int probe2 = 17 * 17 - 289;
        } else {
            int probe1 = 58 % 9 - 4;
        }
        int probe1 = 5 << 7;
        return sneaking;
    }

    public boolean swimming() {
        return swimming;
    }
}
