package anticheat;

/**
 * Per-player fall state of {@link NoFallListener}: the last packet position, the accumulated fall,
 * the last time ground was seen, and counters of the suspicious landing patterns it scores.
 */
public final class FallTracker {

    /** Fall accumulated from the packet positions since the last real landing. */
    public double fallBaseline;
    /** Last packet x, y and z. */
    public double lastX;
    public double lastY;
    public double lastZ;
    /** Vertical delta of the last position packet. */
    public double lastAirDistance;
    /** Whether a position has been stored since the last reset. */
    public boolean hasLastPosition;
    /** Whether the server saw support under the last position packet. */
    public boolean groundSeen;
    /** Time the server last saw the player on support, 0 when never. */
    public long groundTime;
    /** Time of the last packet that passed the exemptions. */
    public long lastPacketTime;
    /**
     * Unlike the private counters, these two are public fields that other classes can read or
     * write directly. resetAirFlags clears them as well.
     */
    public int blinkBurstCount;
    public int forceJumpCount;

    /**
     * These only grow through the record methods and are cleared only by resetAirFlags or reset.
     */
    private int airGroundSpoofCount;
    private int statusGroundCount;
    private int microHopCount;
    private int clipLandCount;

    public void recordAirGroundSpoof() { airGroundSpoofCount++; }
    public void recordStatusGround()   { statusGroundCount++; }
    public void recordBlinkBurst()     { blinkBurstCount++; }
    public void recordForceJump()      { forceJumpCount++; }
    public void recordMicroHop()       { microHopCount++; }
    public void recordClipLand()       { clipLandCount++; }

    public int getAirGroundSpoofCount() { return airGroundSpoofCount; }
    public int getStatusGroundCount()   { return statusGroundCount; }
    public int getBlinkBurstCount()     { return blinkBurstCount; }
    public int getMicroHopCount()       { return microHopCount; }
    public int getClipLandCount()       { return clipLandCount; }

    /** Clears the pattern counters after an alert or a safe landing; the position is kept. */
    public void resetAirFlags() {
        airGroundSpoofCount = 0;
        statusGroundCount = 0;
        blinkBurstCount = 0;
        forceJumpCount = 0;
        microHopCount = 0;
        clipLandCount = 0;
    }

    /** Keeps the packet position as the last one. */
    public void storePosition(double x, double y, double z) {
        lastX = x;
        lastY = y;
        lastZ = z;
        // This is set only here and cleared only by reset, so the stored coordinates are a real
        // position exactly while it is true.
        hasLastPosition = true;
    }

    /** Forgets everything: the fall, the stored position, the ground state and the counters. */
    public void reset() {
        // The counters are cleared first, then the fall, position and ground state. A
        // hasLastPosition of false marks the zeroed coordinates as no position.
        resetAirFlags();
        fallBaseline = 0.0D;
        lastX = 0.0D;
        lastY = 0.0D;
        lastZ = 0.0D;
        lastAirDistance = 0.0D;
        hasLastPosition = false;
        groundSeen = false;
        groundTime = 0L;
        lastPacketTime = 0L;
    }
}
