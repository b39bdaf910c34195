package anticheat;

/**
 * How much a finding counts: HARD contradicts the movement rules outright, SOFT only leans that way.
 */
public enum Evidence {
    /**
     * Checks report one of these through evidence().
     */
    HARD, SOFT
}
