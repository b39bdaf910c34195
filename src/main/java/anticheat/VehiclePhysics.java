package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;

/**
 * One tick of a ridden minecart's motion, as the vanilla minecart moves: on a rail it keeps its
 * speed but for a slight slowdown (a powered rail pushes it on), off a rail it halves on the
 * ground and falls in the air; each horizontal axis is capped at the maximum speed, 0.4 blocks a
 * tick (0.2 in water). Velocities are the motion of one tick, {x, y, z}.
 */
public final class VehiclePhysics {

    /** Gravity of vehicle entities (boats and minecarts), half a player's. */
    static final double GRAVITY = 0.04;
    private static final double MAX_SPEED = 0.4;
    private static final double MAX_SPEED_IN_WATER = 0.2;
    /** Rail slowdown of a cart with a rider (0.96 without one). */
    private static final double RIDDEN_SLOWDOWN = 0.997;
    /** A powered rail's push (0.06), scaled by the 0.75 a ridden cart moves of its velocity. */
    private static final double POWERED_PUSH = 0.06 * 0.75;
    private static final double OFF_RAIL_GROUND_FACTOR = 0.5;
    private static final double OFF_RAIL_AIR_DRAG = 0.95;
    /** Below this speed a powered rail has nothing to push along. */
    private static final double MIN_PUSH_SPEED = 0.01;

    private VehiclePhysics() {
    }

    /** The kind of rail a minecart stands on. */
    public enum RailType {
        NONE, REGULAR, POWERED, DETECTOR, ACTIVATOR;

        /**
         * Matched by name; any other material, and null, is NONE.
         */
        static RailType of(Material type) {
            if (type == null) return NONE;
            switch (type.name()) {
                case "RAIL": return REGULAR;
                case "POWERED_RAIL": return POWERED;
                case "DETECTOR_RAIL": return DETECTOR;
                case "ACTIVATOR_RAIL": return ACTIVATOR;
                default: return NONE;
            }
        }
    }

    /** The rail in the vehicle's block, or in the block below it as a minecart finds it; NONE without a vehicle. */
    public static RailType railUnder(Entity vehicle) {
        if (vehicle == null) return RailType.NONE;
        Location at = vehicle.getLocation();
        if (at == null || at.getWorld() == null) return RailType.NONE;
        RailType rail = RailType.of(at.getBlock().getType());
        if (rail != RailType.NONE) return rail;
        // Cloned so that subtract does not move the location read above.
        return RailType.of(at.clone().subtract(0.0, 1.0, 0.0).getBlock().getType());
    }

    public static double[] tick(double vx, double vy, double vz, boolean onGround, FluidPhysics physics,
                                RailType rail, boolean inWater) {
        // Null rules count as the current ones.
        if (physics == null) physics = FluidPhysics.MODERN;
        double max = inWater ? MAX_SPEED_IN_WATER : MAX_SPEED;
        double nx;
        double ny;
        double nz;
        if (rail != null && rail != RailType.NONE) {
            nx = vx * RIDDEN_SLOWDOWN;
            nz = vz * RIDDEN_SLOWDOWN;
            // Vertical motion on a rail is left at zero; the caller sets it from the rail's slope.
            ny = 0.0;
            double speed = Math.hypot(nx, nz);
            // At near-zero speed there is no direction to push along; nx / speed would divide by
            // almost nothing.
            if (rail == RailType.POWERED && speed > MIN_PUSH_SPEED) {
                // A cart at 0.3 along x becomes 0.2991 + 0.045 = 0.3441 on a powered rail.
                nx += nx / speed * POWERED_PUSH;
                nz += nz / speed * POWERED_PUSH;
            }
        } else if (onGround) {
            // Clamped before halving, so 0.6 on the ground becomes 0.2, not 0.3.
            nx = clamp(vx, max) * OFF_RAIL_GROUND_FACTOR;
            nz = clamp(vz, max) * OFF_RAIL_GROUND_FACTOR;
            ny = 0.0;
        } else {
            nx = vx * OFF_RAIL_AIR_DRAG;
            nz = vz * OFF_RAIL_AIR_DRAG;
            // Falling from rest, the first step is -0.04.
            ny = vy * OFF_RAIL_AIR_DRAG - GRAVITY;
        }
        // Each horizontal axis is capped on its own, so a diagonal move can reach about 0.566
        // blocks.
        return new double[] { physics.clampMin(clamp(nx, max)), physics.clampMin(ny), physics.clampMin(clamp(nz, max)) };
    }

    private static double clamp(double v, double max) {
        return Math.max(-max, Math.min(max, v));
    }
}
