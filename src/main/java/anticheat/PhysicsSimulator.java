package anticheat;

/**
 * One tick of a ridden boat's motion, as the vanilla boat moves: its speed is kept by the
 * profile's boat inertia on water and in the air and by the block's slipperiness on land (ice far
 * more than other ground), the rider paddling forward adds 0.04 along its facing (yaw), and afloat
 * the buoyancy holds it at the waterline while the water damps its bob; in the air it falls by the
 * vehicle gravity. Velocities are the motion of one tick, {x, y, z}: paddled steadily, a boat
 * settles at 0.4 blocks a tick on water, 0.1 on ground and 2 on ice, and no faster.
 */
public final class PhysicsSimulator {

    private static final double PADDLE_FORCE = 0.04;
    /** The share of its vertical motion a floating boat keeps each tick. */
    private static final double BUOYANT_DAMPING = 0.75;

    private PhysicsSimulator() {
    }

    public static double[] tick(double vx, double vy, double vz, float yaw, boolean onGround, boolean inWater,
                                boolean onIce, FluidPhysics physics) {
        // A null profile falls back to the modern rules.
        if (physics == null) physics = FluidPhysics.MODERN;
        double friction;
        double ny;
        if (inWater) {
            friction = physics.boatInertia;
            // Afloat, vertical motion is only damped: 0.2 becomes 0.15.
            ny = vy * BUOYANT_DAMPING;
        } else if (onGround) {
            friction = onIce ? MovementPhysics2.ICE_SLIPPERINESS : MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS;
            // On ground the boat keeps no vertical motion.
            ny = 0.0;
        } else {
            friction = physics.boatInertia;
            ny = vy - VehiclePhysics.GRAVITY;
        }
        double facing = Math.toRadians(yaw);
        double nx = vx * friction - Math.sin(facing) * PADDLE_FORCE;
        double nz = vz * friction + Math.cos(facing) * PADDLE_FORCE;
        double speed = Math.hypot(nx, nz);
        // Steady paddling settles where the friction loss equals the push, 0.04 / (1 - f): f = 0.9
        // gives 0.4, f = 0.98 gives 2.
        double settled = PADDLE_FORCE / (1.0 - friction);
        if (speed > settled) {
            nx *= settled / speed;
            nz *= settled / speed;
        }
        return new double[] { physics.clampMin(nx), physics.clampMin(ny), physics.clampMin(nz) };
    }
}
