package anticheat;

/**
 * The item-use branch of a movement step: while an item is in use (eating, drawing a bow,
 * blocking) the movement input is scaled to a fifth, so the tick carries the last move on with its
 * friction and adds only a fifth of the acceleration.
 */
public final class ItemUseBranch {

    private ItemUseBranch() {
    }

    /**
     * The step from {@code base}'s velocity (the last move) with the input pushing along that
     * motion, the largest horizontal momentum the step allows. On the ground the friction and
     * acceleration are those of an ordinary block; sprinting raises the acceleration. The base is
     * not changed.
     */
    public static MovementSnapshot applyItemUseSlow(MovementSnapshot base, boolean onGround, boolean sprinting,
                                                    boolean usingItem, double movementSpeed) {
        // The result starts as a copy of the base, so fields the step does not set carry over from
        // it.
        MovementSnapshot out = new MovementSnapshot();
        out.copyFrom(base);
        if (base == null) return out;
        double slipperiness = MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS;
        // On the ground the carried motion loses both the block's slipperiness and the air drag;
        // in the air it loses only the drag.
        double friction = onGround ? slipperiness * MovementPhysics2.AIR_DRAG_XZ : MovementPhysics2.AIR_DRAG_XZ;
        // A speed of zero or less falls back to the base movement speed.
        double speed = movementSpeed > 0.0D ? movementSpeed : MovementPhysics2.MOVEMENT_SPEED_BASE;
        double acceleration = onGround ? MovementPhysics.groundAcceleration(speed, slipperiness, sprinting)
                : MovementPhysics2.airAcceleration(sprinting);
        if (usingItem) acceleration *= DeviationCalculator.ITEM_USE_SLOWDOWN;
        double vx = base.velX * friction;
        double vz = base.velZ * friction;
        double horizontal = Math.hypot(vx, vz);
        // Below INPUT_EPS the motion has no usable direction, so no acceleration is added and
        // there is no division by a near-zero length.
        if (horizontal > PhysicsMath.INPUT_EPS) {
            // Acceleration is added along the unit vector of the carried motion: vx 0.3, vz 0.4
            // (length 0.5) with acceleration 0.1 become 0.36 and 0.48.
            vx += vx / horizontal * acceleration;
            vz += vz / horizontal * acceleration;
        }
        out.velX = vx;
        out.velZ = vz;
        out.sprint = sprinting;
        return out;
    }
}
