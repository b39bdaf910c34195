package anticheat;

/**
 * The layer of the movement pipeline a check belongs to: the simulation, the legacy movement
 * heuristics (which the pipeline can switch off) or the other heuristics.
 */
public enum CheckTier {
    SIMULATION, LEGACY, HEURISTIC
}
