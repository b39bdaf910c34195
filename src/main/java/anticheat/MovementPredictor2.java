package anticheat;

import com.alpha.novaac.Main;

/**
 * The movement predictor {@code Main} creates on enable and hands out through
 * {@code getMovementPredictor()}. Nothing in the project calls a member of it, so it holds no
 * state or behaviour of its own.
 */
public final class MovementPredictor2 {

    /**
     * The plugin argument is not kept.
     */
    public MovementPredictor2(Main plugin) {
    }
}
