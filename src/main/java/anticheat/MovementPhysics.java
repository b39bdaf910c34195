package anticheat;

/**
 * Movement equations; ground and air acceleration delegate to {@link MovementPhysics2}.
 */
public final class MovementPhysics {

    private MovementPhysics() {}

    public static double groundAcceleration(double moveSpeed,
                                            double slipperiness,
                                            boolean sprinting) {
        return MovementPhysics2.groundAcceleration(moveSpeed, slipperiness, sprinting);
    }

    /** Ground friction factor of the named block, as {@link MovementPhysics2} gives it. */
    public static double slipperinessFor(String blockName) {
        return MovementPhysics2.slipperinessFor(blockName);
    }

    /** The profile is not used; only the sprint state matters. */
    public static double airAcceleration(FluidPhysics physics,
                                         boolean sprinting) {
        return MovementPhysics2.airAcceleration(sprinting);
    }

    /**
     * Adds the movement input, rotated by the yaw, normalised when longer than 1 and
     * scaled by the acceleration, to the horizontal velocity.
     *
     * @return a new array holding the updated {@code velX} and {@code velZ}
     */
    public static double[] applyInput(double velX,
                                      double velZ,
                                      float yaw,
                                      int forward,
                                      int strafe,
                                      double acceleration) {
        // With no input the velocity comes back unchanged, but still in a new array.
        if (forward == 0 && strafe == 0) {
            return new double[]{velX, velZ};
        }

        double forwardValue = forward;
        double strafeValue = strafe;
        double lengthSquared = forwardValue * forwardValue + strafeValue * strafeValue;
        // A diagonal such as forward 1, strafe 1 has length √2, so each part is scaled to about
        // 0.7071 and the diagonal is no faster than a single axis. Lengths up to 1 are left as
        // they are.
        if (lengthSquared > 1.0) {
            double inverseLength = 1.0 / Math.sqrt(lengthSquared);
            forwardValue *= inverseLength;
            strafeValue *= inverseLength;
        }

        double radians = Math.toRadians(yaw);
        double sin = Math.sin(radians);
        double cos = Math.cos(radians);

        // With yaw 0 (sin 0, cos 1), forward 1 adds the acceleration to velZ. With yaw 90, it
        // subtracts it from velX.
        velX += (strafeValue * cos - forwardValue * sin) * acceleration;
        velZ += (forwardValue * cos + strafeValue * sin) * acceleration;
        return new double[]{velX, velZ};
    }
}
