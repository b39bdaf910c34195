/*
 * Immutable snapshot of one client movement sample. It holds tick and packet sequence numbers, a
 * monotonic nanosecond time, a protocol version, position, view angles, velocity, and ground,
 * sprint, sneak and jump flags. It also holds ping and jitter estimates, a teleport id, and
 * vehicle and desync flags. Every field is a public final primitive set in the constructor, so
 * nothing can change once an instance is built.
 */
package anticheat;

public final class ResidualSample {
    public final long tickSeq;
    public final long packetSeq;
    public final long monotonicNanos;
    public final int protocolVersion;
    public final double x;
    public final double y;
    public final double z;
    public final float yaw;
    public final float pitch;
    public final double velX;
    public final double velY;
    public final double velZ;
    public final boolean onGround;
    public final boolean sprinting;
    public final boolean sneaking;
    public final boolean jumping;
    public final int pingEstimate;
    public final int jitterEstimate;
    public final long teleportId;
    public final boolean inVehicle;
    public final boolean desynced;

    /**
     * Parameters map one-to-one onto fields in declaration order. The constructor neither
     * validates nor converts them, so units and ranges are whatever the caller supplies.
     */
    public ResidualSample(long tickSeq, long packetSeq, long monotonicNanos, int protocolVersion, double x, double y, double z, float yaw, float pitch, double velX, double velY, double velZ, boolean onGround, boolean sprinting, boolean sneaking, boolean jumping, int pingEstimate, int jitterEstimate, long teleportId, boolean inVehicle, boolean desynced) {
        this.tickSeq = tickSeq;
        this.packetSeq = packetSeq;
        this.monotonicNanos = monotonicNanos;
        this.protocolVersion = protocolVersion;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.velX = velX;
        this.velY = velY;
        this.velZ = velZ;
        this.onGround = onGround;
        this.sprinting = sprinting;
        this.sneaking = sneaking;
        this.jumping = jumping;
        this.pingEstimate = pingEstimate;
        this.jitterEstimate = jitterEstimate;
        this.teleportId = teleportId;
        this.inVehicle = inVehicle;
        this.desynced = desynced;
    }
}
