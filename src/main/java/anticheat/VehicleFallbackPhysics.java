package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Prediction of a ridden entity that no other vehicle predictor covers: the plain motion of an
 * entity ({@link PlayerPhysicsStep}: drag, gravity, a speed cap) from the simulated velocity or the
 * vehicle's own, whichever explains the move better, with a wider tolerance for the rules it does
 * not know. The first move seeds the simulation.
 */
public final class VehicleFallbackPhysics implements PredictionCheck {

    private static final double TOLERANCE = 0.2;

    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        return VehiclePredictionCheck.ridden(player, state);
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        // The first move is taken as made and seeds the velocity.
        DeviationResult first = VehiclePredictionCheck.seed(data, dx, dy, dz);
        if (first != null) return first;
        FluidPhysics physics = VehiclePredictionCheck.physicsOf(player, data);
        PassengerState passenger = PassengerState.capture(player);
        // Counts as grounded only while riding a vehicle that is on the ground.
        boolean onGround = passenger.riding && passenger.vehOnGround;
        double[] predicted = PlayerPhysicsStep.tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(), onGround, physics);
        // The vehicle's own velocity competes with the simulated one; the candidate closer to the
        // move wins.
        if (passenger.riding) {
            predicted = VehiclePredictionCheck.closer(predicted,
                    PlayerPhysicsStep.tick(passenger.vehVelX, passenger.vehVelY, passenger.vehVelZ, onGround, physics), dx, dy, dz);
        }
        // The chosen step becomes the velocity of the next prediction, so a wrong pick carries
        // forward.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();
        double deviation = PhysicsMath.reportDeviation(predicted[0], predicted[1], predicted[2], dx, dy, dz, TOLERANCE);
        // Reported as world-known, since this prediction reads no blocks.
        return new DeviationResult(deviation, TOLERANCE, "vehicle", TOLERANCE, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }
}
