package anticheat;

/**
 * The movement domain a predictor covers; DomainSelector picks one for each move.
 */
public enum CheckDomain {
    GROUND_AIR, ELYTRA, WATER, LAVA, RIPTIDE, VEHICLE
}
