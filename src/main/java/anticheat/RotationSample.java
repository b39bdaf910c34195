package anticheat;

/**
 * One rotation a client sent in a movement packet, with the time it arrived (epoch ms).
 */
public final class RotationSample {
    private final float yaw;
    private final float pitch;
    public final long timestamp;

    public RotationSample(float yaw, float pitch, long timestamp) {
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = timestamp;
    }

    public float getYaw() { return yaw; }

    public float getPitch() { return pitch; }
}
