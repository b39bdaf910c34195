package anticheat;

/**
 * One tick of vanilla movement on foot (movement input, jump, the move with collisions, then
 * friction and gravity) and the deviation of a predicted move from the client's. Velocities are
 * in blocks per tick.
 */
public class DeviationCalculator {
    /** Input scale while an item is in use (eating, drawing a bow, blocking). */
    static final double ITEM_USE_SLOWDOWN = 0.2D;

    protected DeviationCalculator() {
    }

    /** One simulated tick: the move made (dx, dy, dz) and the velocity carried into the next tick. */
    public static final class SimulatedStep {
        public final double dx;
        public final double dy;
        public final double dz;
        public final double velX;
        public final double velY;
        public final double velZ;
        /** Whether the move ended on the ground. */
        public final boolean onGround;

        SimulatedStep(double dx, double dy, double dz, double velX, double velY, double velZ, boolean onGround) {
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.velX = velX;
            this.velY = velY;
            this.velZ = velZ;
            this.onGround = onGround;
        }
    }

    /** How far the predicted move lies outside the uncertainty box around the client's move. */
    public static double reportDeviation(double predDx, double predDy, double predDz,
                                         double actualDx, double actualDy, double actualDz, double uncertainty) {
        return PhysicsMath.reportDeviation(predDx, predDy, predDz, actualDx, actualDy, actualDz, uncertainty);
    }

    /**
     * One tick under the current rules from the velocity the tick starts with. forward and strafe
     * are -1, 0 or 1; the slipperiness is the block's under the feet; an amplifier below 0 means
     * no effect. Without a world the move has no collisions, except that a move starting on the
     * ground does not go below it; height is the hitbox height for the collisions.
     */
    public static SimulatedStep step(double velX, double velY, double velZ, int forward, int strafe, float yaw,
                                     boolean jumping, boolean onGround, boolean sneaking, boolean sprinting,
                                     double slipperiness, int speedAmplifier, boolean usingItem,
                                     int jumpBoostAmplifier, boolean slowFalling, boolean allowStep,
                                     PlayerWorldView world, double x, double y, double z, double height) {
        // -1 for Slowness: step never applies it.
        double moveSpeed = effectSpeed(MovementPhysics2.MOVEMENT_SPEED_BASE, speedAmplifier, -1);
        return simulate(FluidPhysics.MODERN, velX, velY, velZ, forward, strafe, yaw, jumping, onGround, sneaking,
                sprinting, slipperiness, moveSpeed, usingItem ? ITEM_USE_SLOWDOWN : 1.0D, jumpBoostAmplifier,
                slowFalling, false, allowStep, world, x, y, z, height);
    }

    /** Movement speed after Speed (+20% a level) and Slowness (-15% a level); amplifiers below 0 are absent. */
    static double effectSpeed(double base, int speedAmplifier, int slownessAmplifier) {
        double speed = base;
        if (speedAmplifier >= 0) {
            // Speed II (amplifier 1) multiplies by 1.4.
            speed *= 1.0D + 0.2D * (speedAmplifier + 1);
        }
        if (slownessAmplifier >= 0) {
            speed *= Math.max(0.0D, 1.0D - 0.15D * (slownessAmplifier + 1));
        }
        return speed;
    }

    /**
     * The tick on ground or in air under the given profile. Ground acceleration and the friction
     * applied at the end both follow the ground state the tick starts on, as in vanilla; an axis
     * stopped by a block loses its velocity. inputScale scales the movement input (item use);
     * climbing applies the ladder clamps.
     */
    static SimulatedStep simulate(FluidPhysics profile, double velX, double velY, double velZ, int forward,
                                  int strafe, float yaw, boolean jumping, boolean onGround, boolean sneaking,
                                  boolean sprinting, double slipperiness, double moveSpeed, double inputScale,
                                  int jumpBoostAmplifier, boolean slowFalling, boolean climbing, boolean allowStep,
                                  PlayerWorldView world, double x, double y, double z, double height) {
        FluidPhysics p = profile != null ? profile : FluidPhysics.MODERN;
        // A slipperiness of 0 or less falls back to a normal block's.
        double slip = slipperiness > 0.0D ? slipperiness : MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS;
        double vx = p.clampMin(velX);
        double vy = p.clampMin(velY);
        double vz = p.clampMin(velZ);
        if (jumping && onGround) {
            // Jumping replaces the vertical velocity instead of adding to it. Jump Boost II
            // (amplifier 1) adds 0.2.
            vy = p.jumpMotion + (jumpBoostAmplifier >= 0 ? 0.1D * (jumpBoostAmplifier + 1) : 0.0D);
            if (sprinting) {
                double rad = Math.toRadians(yaw);
                // The sprint boost follows the facing: yaw 0 pushes toward +z, yaw 90 toward -x.
                vx -= Math.sin(rad) * p.sprintJumpBoost;
                vz += Math.cos(rad) * p.sprintJumpBoost;
            }
        }
        // Chosen from the ground state at the start of the tick, not where the move ends.
        double accel = onGround ? MovementPhysics.groundAcceleration(moveSpeed, slip, sprinting)
                : MovementPhysics.airAcceleration(p, sprinting);
        if (sneaking) {
            // Sneaking scales the acceleration before the item-use scale, so the two multiply.
            accel *= MovementPhysics2.SNEAK_SLOWDOWN;
        }
        double[] horizontal = MovementPhysics.applyInput(vx, vz, yaw, forward, strafe, accel * inputScale);
        vx = horizontal[0];
        vz = horizontal[1];
        if (climbing) {
            vx = Math.max(-p.climbHorizontalClamp, Math.min(p.climbHorizontalClamp, vx));
            vz = Math.max(-p.climbHorizontalClamp, Math.min(p.climbHorizontalClamp, vz));
            // Climbing caps the fall speed; sneaking on a climbable holds the player in place.
            vy = Math.max(vy, -p.climbVerticalClamp);
            if (sneaking && vy < 0.0D) {
                vy = 0.0D;
            }
        }
        double dx = vx;
        double dy = vy;
        double dz = vz;
        boolean ground;
        if (world != null) {
            CollisionHelper.MovementResult moved = CollisionHelper.resolveMovement(world, x, y, z, vx, vy, vz, height, allowStep);
            dx = moved.clippedX;
            dy = moved.clippedY;
            dz = moved.clippedZ;
            ground = moved.onGround;
        } else {
            // Without a world only a non-rising move from the ground stays grounded; a jump leaves
            // the ground.
            ground = onGround && vy <= 0.0D;
            if (ground) {
                dy = 0.0D;
            }
        }
        // Zeroing before friction makes the next tick start with no velocity on a blocked axis.
        if (Math.abs(dx - vx) > PhysicsMath.COLLISION_EPSILON) vx = 0.0D;
        if (Math.abs(dy - vy) > PhysicsMath.COLLISION_EPSILON) vy = 0.0D;
        if (Math.abs(dz - vz) > PhysicsMath.COLLISION_EPSILON) vz = 0.0D;
        // Friction follows the starting ground state: a landing tick still gets air drag, and a
        // tick stepping off an edge gets block friction.
        double friction = onGround ? slip * p.airDragXZ : p.airDragXZ;
        return new SimulatedStep(dx, dy, dz, vx * friction, p.endOfTickVertical(vy, true, slowFalling), vz * friction, ground);
    }

    /**
     * The tick in water: jumping swims up by 0.04, the input accelerates by 0.02 (more with Depth
     * Strider), and the velocity keeps the water drag; gravity is a sixteenth with the swimming
     * mechanic, whole before it.
     */
    static SimulatedStep simulateWater(FluidPhysics profile, double velX, double velY, double velZ, int forward,
                                       int strafe, float yaw, boolean jumping, boolean onGround, int depthStrider) {
        FluidPhysics p = profile != null ? profile : FluidPhysics.MODERN;
        double vx = p.clampMin(velX);
        double vy = p.clampMin(velY);
        double vz = p.clampMin(velZ);
        if (jumping) {
            vy += MovementPhysics2.WATER_JUMP_VERTICAL;
        }
        double accel = MovementPhysics2.HORIZONTAL_AIR_ACCELERATION
                * MovementBoosts.depthStriderHorizontalScale(depthStrider, true, p);
        double[] horizontal = MovementPhysics.applyInput(vx, vz, yaw, forward, strafe, accel);
        vx = horizontal[0];
        vz = horizontal[1];
        // The ground only stops sinking; rising moves pass unchanged.
        double dy = onGround && vy < 0.0D ? 0.0D : vy;
        double drag = waterDrag(p, depthStrider);
        // The water move has no collisions. Horizontal drag includes Depth Strider, while vertical
        // velocity takes the plain water drag and then gravity.
        return new SimulatedStep(vx, dy, vz, vx * drag, dy * p.waterDrag - waterGravity(p), vz * drag, onGround && dy == 0.0D);
    }

    /** Horizontal water drag; Depth Strider takes away part of it. */
    static double waterDrag(FluidPhysics p, int depthStrider) {
        // Relief 0 keeps the profile's drag and relief 1 removes it. With drag 0.8 and relief 0.5
        // the result is 1 - 0.2 × 0.5 = 0.9.
        return 1.0D - (1.0D - p.waterDrag) * MovementBoosts.depthStriderDragRelief(depthStrider);
    }

    /** Gravity in water per tick: a sixteenth of the profile's with the swimming mechanic. */
    static double waterGravity(FluidPhysics p) {
        return p.swimmingMechanic ? p.waterGravity / 16.0D : p.waterGravity;
    }
}
