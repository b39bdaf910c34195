package anticheat;

/**
 * Rotation modulo reset: the vanilla client never wraps its yaw, it keeps adding to it. A change
 * whose raw size is near a whole number of turns while the real turn is small means the client
 * reset its yaw modulo 360, as rotation cheats do.
 */
public final class YawRotationCheck {
    private static final float MIN_RAW_CHANGE = 300.0f;
    private static final float MAX_REAL_TURN = 30.0f;

    public boolean isModuloReset(float fromYaw, float toYaw) {
        float raw = Math.abs(toYaw - fromYaw);
        // Changes under 300 degrees never count.
        if (raw < MIN_RAW_CHANGE) return false;
        float turn = raw % 360.0f;
        // From 10 to 370.5 the raw change is 360.5 but the turn is 0.5, so it counts; from 0 to
        // 320 the turn is 40, so it does not.
        return Math.min(turn, 360.0f - turn) < MAX_REAL_TURN;
    }
}
