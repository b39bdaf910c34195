package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public final class LiquidPredictor implements PhysicsPredictor {
    private final boolean lava;

    public LiquidPredictor(boolean lava) {
        this.lava = lava;
    }

    @Override
    public CheckDomain domain() {
        return lava ? CheckDomain.LAVA : CheckDomain.WATER;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        if (data == null) return false;
        return data.isBedrockPlayer();
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        return ElytraPhysics.predict(player, data, from, to, before, lava ? ElytraPhysics.FlightMode.LAVA : ElytraPhysics.FlightMode.WATER);
    }
}
