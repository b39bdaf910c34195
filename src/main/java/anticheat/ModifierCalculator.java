package anticheat;

/** The movement modifiers a player's state gives; {@link SpeedModifiers} computes them. */
public final class ModifierCalculator {

    /**
     * Holds only the nested type; it is never instantiated.
     */
    private ModifierCalculator() {
    }

    /** The player's movement speed attribute, in blocks per tick (0.1 for a plain player walking). */
    public static class MovementModifiers {
        public final double movementSpeed;

        /**
         * Only subclasses and classes of this package can create one.
         */
        protected MovementModifiers(double movementSpeed) {
            this.movementSpeed = movementSpeed;
        }
    }
}
