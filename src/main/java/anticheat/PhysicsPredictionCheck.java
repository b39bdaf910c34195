package anticheat;

/**
 * Water prediction for a client without the swimming mechanic (before 1.13), which DomainSelector
 * picks for it: the water tick of {@link FluidPredictor}, whose rules come from the client's
 * profile, so no swimming, no sprint drag and the old water gravity.
 */
public final class PhysicsPredictionCheck extends FluidPredictor {

    public PhysicsPredictionCheck() {
        // The only difference from FluidPredictor is this false flag; the water rules follow the
        // client's profile.
        super(false);
    }
}
