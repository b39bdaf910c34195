package anticheat;

public final class MovementSample {
    public final double hSpeed;
    public final double yDelta;
    public final float pitch;
    public final long timestamp;

    public MovementSample(double hSpeed, double yDelta, float pitch, long timestamp) {
        this.hSpeed = hSpeed;
        this.yDelta = yDelta;
        this.pitch = pitch;
        this.timestamp = timestamp;
    }
}
