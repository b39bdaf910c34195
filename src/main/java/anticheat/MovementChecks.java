package anticheat;

/**
 * Helper checks for movement on a liquid surface.
 * <ul>
 *   <li>Surface horizontal motion &gt; 0.08 with almost no vertical delta.</li>
 *   <li>Micro Y shifts between 0.0004 and 0.0025 with horizontal motion.</li>
 *   <li>Buffer increments for Jesus analysis.</li>
 * </ul>
 */
final class MovementChecks {

    private MovementChecks() {}

    static final double SURFACE_SPEED = 0.08;
    static final double MICRO_SPEED = 0.05;
    // Buffer increments
    static final double SURFACE_BUFFER = 2.2;
    static final double MICRO_BUFFER = 2.4;
    static final double GROUND_SPOOF_BUFFER = 2.8;

    /**
     * Returns true if there is nearly zero vertical delta and a meaningful horizontal speed.
     */
    static boolean surfaceMotion(double dY, double hSpeed) {
        return Math.abs(dY) < 0.012 && hSpeed > SURFACE_SPEED;
    }

    /**
     * Returns true if vertical delta is within the micro-shift window and there is
     * measurable horizontal speed.
     */
    static boolean microShift(double dY, double hSpeed) {
        return Math.abs(dY) > 0.0004 && Math.abs(dY) < 0.0025 && hSpeed > MICRO_SPEED;
    }

    /**
     * Returns the buffer increment for Jesus analysis.
     */
    static double jesusBufferAdd(boolean groundSpoof, boolean micro) {
        if (groundSpoof) return GROUND_SPOOF_BUFFER;
        if (micro) return MICRO_BUFFER;
        // Surface motion without vertical delta.
        return SURFACE_BUFFER;
    }
}
