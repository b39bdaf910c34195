package anticheat;

/**
 * A recorded run of client positions, one entry per tick in each array: position, rotation, time
 * (ms), ground and sprint flags. yaw, pitch, time, onGround and sprinting may be null when the
 * recording has none.
 */
public final class MovementCapture {
    public final String name;
    public final double[] x;
    public final double[] y;
    public final double[] z;
    public final float[] yaw;
    public final float[] pitch;
    public final long[] time;
    public final boolean[] onGround;
    public final boolean[] sprinting;

    public MovementCapture(String name, double[] x, double[] y, double[] z, float[] yaw, float[] pitch,
                           long[] time, boolean[] onGround, boolean[] sprinting) {
        this.name = name;
        // The arrays are kept as given, not copied; changes the caller makes to them show here.
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.time = time;
        this.onGround = onGround;
        this.sprinting = sprinting;
    }

    /** Number of ticks every array present holds: the shortest of them, 0 without positions. */
    public int length() {
        // Without all three position arrays the run holds no ticks.
        if (x == null || y == null || z == null) {
            return 0;
        }
        // The shortest array present sets the length: positions of 100 ticks with a time array of
        // 98 give 98. Absent optional arrays do not limit it.
        int n = Math.min(x.length, Math.min(y.length, z.length));
        if (yaw != null) n = Math.min(n, yaw.length);
        if (pitch != null) n = Math.min(n, pitch.length);
        if (time != null) n = Math.min(n, time.length);
        if (onGround != null) n = Math.min(n, onGround.length);
        if (sprinting != null) n = Math.min(n, sprinting.length);
        return n;
    }
}
