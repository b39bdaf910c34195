package anticheat;

/**
 * One tick of a ridden horse's motion (horses, donkeys, mules and their kin move as living
 * entities): friction of the ground (normal slipperiness) or of the air, the profile's gravity and
 * vertical drag in the air, and, for a jump from the ground, the launch of a fully charged horse
 * jump with its forward leap along the way it moves. Velocities are the motion of one tick,
 * {x, y, z}.
 */
public final class JumpTickPhysics {

    /** Launch speed of a full-charge jump of the strongest horse (jump strength 1.0). */
    private static final double MAX_HORSE_JUMP = 1.0;
    /** Forward leap of a full-charge jump. */
    private static final double JUMP_LEAP = 0.4;
    private static final double MIN_HEADING_SPEED = 1.0E-6;

    private JumpTickPhysics() {
    }

    public static double[] tick(double vx, double vy, double vz, boolean onGround, boolean jump, FluidPhysics physics) {
        // A null profile falls back to MODERN.
        if (physics == null) physics = FluidPhysics.MODERN;
        double friction = onGround ? physics.airDragXZ * MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS : physics.airDragXZ;
        double nx = vx * friction;
        double nz = vz * friction;
        double ny;
        if (jump && onGround) {
            ny = MAX_HORSE_JUMP;
            double heading = Math.hypot(nx, nz);
            // A jump with no heading goes straight up; the threshold also keeps the division below
            // from using a near-zero length.
            if (heading > MIN_HEADING_SPEED) {
                // The leap adds 0.4 along the heading: nx 0.3, nz 0 become 0.7, 0.
                nx += nx / heading * JUMP_LEAP;
                nz += nz / heading * JUMP_LEAP;
            }
        } else if (onGround) {
            // Standing on the ground without a jump leaves no vertical motion.
            ny = 0.0;
        } else {
            ny = physics.endOfTickVertical(vy, true, false);
        }
        return new double[] { physics.clampMin(nx), physics.clampMin(ny), physics.clampMin(nz) };
    }
}
