package anticheat;

/**
 * Vertical-axis error with landing forgiveness.
 */
public final class VerticalErrorCheck {

    private VerticalErrorCheck() {}

    /**
     * Delegates to {@link PhysicsMath#applyLandingForgiveness(double, double, double, double)}.
     */
    public static double verticalError(double predictedY, double actualY,
                                            double tolerance, double airTicks) {
        // Tolerance and air ticks are passed through unchanged.
        return PhysicsMath.applyLandingForgiveness(predictedY, actualY, tolerance, airTicks);
    }

}
