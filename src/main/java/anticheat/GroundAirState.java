package anticheat;

/**
 * The ground-or-air state of a move. Immutable and free of player data: there is one shared
 * instance for each state.
 */
public final class GroundAirState {
    private static final GroundAirState GROUNDED = new GroundAirState(true);
    private static final GroundAirState AIRBORNE = new GroundAirState(false);

    public final boolean grounded;

    private GroundAirState(boolean grounded) {
        this.grounded = grounded;
    }

    /**
     * Hands out one of two shared instances, so states can be compared with ==.
     */
    public static GroundAirState createGroundAir(boolean grounded) {
        return grounded ? GROUNDED : AIRBORNE;
    }
}
