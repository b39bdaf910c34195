package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Elytra prediction of a Java player's move (Bedrock players have {@link ElytraPredictor}): the
 * vanilla glide of {@link ElytraPhysics} from the last move.
 */
public final class ElytraPredictor2 implements PhysicsPredictor {

    @Override
    public CheckDomain domain() {
        return CheckDomain.ELYTRA;
    }

    /** A glide, as the server sees the player now or as the last client state recorded it. */
    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        if (player == null || data == null) return false;
        // Either source is enough, so a glide that the server has already ended still counts while
        // the last recorded client state shows gliding.
        return player.isGliding() || state != null && state.gliding;
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        // The mode is always GLIDE. Water and lava use the same physics through FluidPredictor.
        return ElytraPhysics.predict(player, data, from, to, before, ElytraPhysics.FlightMode.GLIDE);
    }
}
