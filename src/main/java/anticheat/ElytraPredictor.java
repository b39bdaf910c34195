/*
 * Plugs the shared elytra physics model into the predictor set for the ELYTRA domain, handling
 * only Bedrock players and always predicting in glide mode.
 */
package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class ElytraPredictor implements PhysicsPredictor {
    @Override
    public CheckDomain domain() {
        return CheckDomain.ELYTRA;
    }

    @Override
    public boolean accepts(final Player player, final PlayerData data, final MoveInput input, final HistorySnapshot before) {
        // Null player data is rejected rather than treated as a non-Bedrock player.
        return data != null && data.isBedrockPlayer();
    }

    @Override
    public DeviationResult predict(final Player player, final PlayerData data, final Location from, final Location to, final HistorySnapshot before) {
        return ElytraPhysics.predict(player, data, from, to, before, ElytraPhysics.FlightMode.GLIDE);
    }
}
