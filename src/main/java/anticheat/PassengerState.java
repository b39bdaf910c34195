/*
 * Snapshots a player's vehicle through capture: a null player or one not riding gets a single
 * shared not-riding instance, while a rider gets a new immutable object holding the vehicle's
 * ground flag and its velocity at that moment.
 */
package anticheat;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/**
 * What a player rides at one moment: whether they ride at all, whether the vehicle stands on the
 * ground, and the vehicle's own velocity.
 */
public final class PassengerState {

    /**
     * Every capture of a player who is not riding returns this same instance, with all flags false
     * and velocity zero.
     */
    private static final PassengerState NOT_RIDING = new PassengerState(false, false, 0.0, 0.0, 0.0);

    public final boolean riding;
    public final boolean vehOnGround;
    public final double vehVelX;
    public final double vehVelY;
    public final double vehVelZ;

    private PassengerState(boolean riding, boolean vehOnGround, double vehVelX, double vehVelY, double vehVelZ) {
        this.riding = riding;
        this.vehOnGround = vehOnGround;
        this.vehVelX = vehVelX;
        this.vehVelY = vehVelY;
        this.vehVelZ = vehVelZ;
    }

    public static PassengerState capture(Player player) {
        Entity vehicle = player != null && player.isInsideVehicle() ? player.getVehicle() : null;
        if (vehicle == null) return NOT_RIDING;
        Vector velocity = vehicle.getVelocity();
        // A vehicle that reports no velocity still counts as ridden, with a velocity of zero.
        if (velocity == null) return new PassengerState(true, vehicle.isOnGround(), 0.0, 0.0, 0.0);
        return new PassengerState(true, vehicle.isOnGround(), velocity.getX(), velocity.getY(), velocity.getZ());
    }
}
