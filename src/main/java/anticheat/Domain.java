package anticheat;

/**
 * Movement domain a prediction could not cover. NONE means the tick was fully predicted;
 * UNKNOWN_WORLD means the blocks around the player were not known.
 */
public enum Domain {
    NONE, UNKNOWN_WORLD
}
