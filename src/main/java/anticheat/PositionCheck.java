package anticheat;

/**
 * Judges a movement claim: the residual a client's move left (observed) against the one the
 * simulation allows (simulated), inside the legal space the uncertainty opens on each axis plus a
 * margin. A move outside it yields evidence, hard once it is clearly outside.
 */
public final class PositionCheck {

    /** Beyond this excess (blocks) the claim is hard evidence, below it soft. */
    private static final double HARD_EXCESS = 0.1D;

    private PositionCheck() {
    }

    /** The outcome: whether the move stayed inside the legal space, and the evidence (null inside). */
    public static final class Verdict {
        public final boolean insideLegalSpace;
        public final Evidence evidence;

        private Verdict(boolean insideLegalSpace, Evidence evidence) {
            this.insideLegalSpace = insideLegalSpace;
            this.evidence = evidence;
        }
    }

    /**
     * The horizontal distance between the two samples is held against the horizontal uncertainty,
     * the vertical one against the vertical uncertainty; {@code check} names the claim.
     */
    public static Verdict evaluate(ResidualSample observed, ResidualSample simulated, Uncertainty uncertainty,
                                   double margin, String check) {
        // Without both samples there is nothing to compare, so the move counts as inside.
        if (observed == null || simulated == null) return new Verdict(true, null);
        // A negative margin counts as none. A null uncertainty opens no space, so only the margin
        // is allowed.
        double slack = Math.max(0.0D, margin);
        double allowedH = (uncertainty == null ? 0.0D : uncertainty.horizontal()) + slack;
        double allowedV = (uncertainty == null ? 0.0D : uncertainty.vertical()) + slack;
        // The larger overshoot of the two axes decides. E.g. a horizontal distance of 0.5 against
        // 0.3 allowed and a vertical one of 0.1 against 0.2 give an excess of 0.2.
        double excess = Math.max(Math.hypot(observed.x - simulated.x, observed.z - simulated.z) - allowedH,
                Math.abs(observed.y - simulated.y) - allowedV);
        // Written as not greater than zero, so a NaN excess also counts as inside the legal space.
        if (!(excess > 0.0D)) return new Verdict(true, null);
        // An excess of exactly 0.1 is already hard evidence.
        return new Verdict(false, excess >= HARD_EXCESS ? Evidence.HARD : Evidence.SOFT);
    }
}
