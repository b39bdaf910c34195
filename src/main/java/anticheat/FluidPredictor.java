package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Water or lava prediction of a Java player's move (Bedrock players have {@link LiquidPredictor}):
 * the vanilla fluid tick of {@link ElytraPhysics} under the movement rules of the player's client.
 */
public class FluidPredictor implements PhysicsPredictor {
    private final boolean lava;

    public FluidPredictor(boolean lava) {
        this.lava = lava;
    }

    @Override
    public CheckDomain domain() {
        return lava ? CheckDomain.LAVA : CheckDomain.WATER;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        // Any move with a player and data is accepted; this does not check that the player is in
        // the fluid.
        return player != null && data != null;
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        // The one flag chooses both the reported domain and the fluid mode, so the two always
        // agree.
        return ElytraPhysics.predict(player, data, from, to, before,
                lava ? ElytraPhysics.FlightMode.LAVA : ElytraPhysics.FlightMode.WATER);
    }
}
