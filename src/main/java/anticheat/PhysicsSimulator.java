package anticheat;

/**
 * One tick of a ridden boat's motion, as the vanilla boat moves: its speed is kept by the
 * profile's boat inertia on water and in the air and by the block's slipperiness on land (ice far
 * more than other ground), the rider paddling forward adds 0.04 along its heading (taken as the
 * way it moves), and afloat the buoyancy holds it at the waterline while the water damps its bob;
 * in the air it falls by the vehicle gravity. Velocities are the motion of one tick, {x, y, z}:
 * paddled steadily, a boat settles at 0.4 blocks a tick on water, 0.1 on ground and 2 on ice.
 */
public final class PhysicsSimulator {

    private static final double PADDLE_FORCE = 0.04;
    /** The share of its vertical motion a floating boat keeps each tick. */
    private static final double BUOYANT_DAMPING = 0.75;
    private static final double MIN_HEADING_SPEED = 1.0E-6;

    private PhysicsSimulator() {
    }

    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean inWater, boolean onIce,
                                FluidPhysics physics) {
        if (physics == null) physics = FluidPhysics.MODERN;
        double friction;
        double ny;
        if (inWater) {
            friction = physics.boatInertia;
            ny = vy * BUOYANT_DAMPING;
        } else if (onGround) {
            friction = onIce ? MovementPhysics2.ICE_SLIPPERINESS : MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS;
            ny = 0.0;
        } else {
            friction = physics.boatInertia;
            ny = vy - VehiclePhysics.GRAVITY;
        }
        double nx = vx * friction;
        double nz = vz * friction;
        double heading = Math.hypot(nx, nz);
        if (heading > MIN_HEADING_SPEED) {
            nx += nx / heading * PADDLE_FORCE;
            nz += nz / heading * PADDLE_FORCE;
        }
        return new double[] { physics.clampMin(nx), physics.clampMin(ny), physics.clampMin(nz) };
    }
}
