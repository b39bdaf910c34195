/*
 * Holds a tick number, location, sneak flag and ping for one position sample, plus a helper that
 * linearly interpolates between two samples' coordinates.
 */
package anticheat;

import org.bukkit.Location;

public final class PositionSample {
    public final int tick;
    public final Location location;
    public final boolean sneaking;
    public final int ping;

    public PositionSample(int tick, Location location, boolean sneaking, int ping) {
        this.tick = tick;
        this.location = location;
        this.sneaking = sneaking;
        this.ping = ping;
    }

    /**
     * Computes first + (second - first) * alpha on each axis, in first's world. For example, x
     * from 10 to 14 at alpha 0.25 gives 11. Alpha is not clamped, and the result gets default yaw
     * and pitch.
     */
    public static Location getInterpolated(PositionSample first, PositionSample second, double alpha) {
        return new Location(
                first.location.getWorld(),
                first.location.getX() + (second.location.getX() - first.location.getX()) * alpha,
                first.location.getY() + (second.location.getY() - first.location.getY()) * alpha,
                first.location.getZ() + (second.location.getZ() - first.location.getZ()) * alpha
        );
    }
}
