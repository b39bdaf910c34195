package anticheat;

/**
 * A predictor of the player's own movement domains (ground and air, elytra, water, lava) and of
 * the vehicles predicted like them. It has the contract of {@link PredictionCheck}, under the name
 * these predictors use: DomainSelector hands them out as prediction checks.
 */
public interface PhysicsPredictor extends PredictionCheck {
}
