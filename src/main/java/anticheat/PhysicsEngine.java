package anticheat;

/** One tick of a ridden boat-like vehicle, afloat or on ground that is not ice ({@link PhysicsSimulator}). */
public final class PhysicsEngine {

    private PhysicsEngine() {
    }

    public static double[] tick(double vx, double vy, double vz, float yaw, boolean onGround, boolean inWater, FluidPhysics physics) {
        // onIce is always false here, so ground friction is always the normal slipperiness.
        return PhysicsSimulator.tick(vx, vy, vz, yaw, onGround, inWater, false, physics);
    }
}
