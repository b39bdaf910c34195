package anticheat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Prediction of a move during a riptide: the tick of the medium the player is in (water, glide or
 * ground and air, {@link ElytraPhysics}), and on the launch the trident's push along the look,
 * 3 × (1 + level) / 4 for levels 1 to 3, plus the 1.2 block lift of a launch from the ground.
 */
public final class RiptidePrediction implements PhysicsPredictor {
    private static final int MAX_LEVEL = 3;
    private static final double GROUND_LIFT = 1.2D;

    @Override
    public CheckDomain domain() {
        return CheckDomain.RIPTIDE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        return player != null && data != null;
    }

    /**
     * The push is tried only where the last move was slower than the push itself: a launch starts
     * from a slower move, and a move already carrying the push gets no second one.
     */
    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        if (player == null || data == null || from == null || to == null) return DeviationResult.unknownWorld();
        ElytraPhysics.FlightMode mode = player.isInWater() ? ElytraPhysics.FlightMode.WATER
                : player.isGliding() ? ElytraPhysics.FlightMode.GLIDE : ElytraPhysics.FlightMode.GROUND;
        double lastSpeed = before != null && before.initialized ? PhysicsMath.hypot3(before.velX, before.velY, before.velZ) : 0.0D;
        boolean fromGround = before != null && before.initialized ? before.onGround : data.isActuallyOnGround();
        double[] look = ElytraPhysics.look(to.getYaw(), to.getPitch());
        List<double[]> pushes = new ArrayList<>();
        for (int level = 1; level <= MAX_LEVEL; level++) {
            double push = 3.0D * (1.0D + level) / 4.0D;
            if (lastSpeed >= push) continue;
            double lift = fromGround ? GROUND_LIFT : 0.0D;
            pushes.add(new double[]{look[0] * push, look[1] * push + lift, look[2] * push});
        }
        return ElytraPhysics.predict(player, data, from, to, before, mode, ElytraPhysics.physicsFor(player, data), pushes);
    }
}
