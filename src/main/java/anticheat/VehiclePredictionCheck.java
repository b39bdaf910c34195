package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * Prediction of a ridden vehicle by where it moves: on a rail as a minecart
 * ({@link VehiclePhysics}), elsewhere as a boat afloat, on ground or ice, or in the air
 * ({@link PhysicsSimulator}). The simulation runs on from its own velocity, or from the vehicle's
 * when that explains the move better; the first move seeds it.
 */
public final class VehiclePredictionCheck implements PredictionCheck {

    private static final double TOLERANCE = 0.12;
    /** How far below the vehicle the water it floats on, or the ground it slides on, is looked for. */
    private static final double SURFACE_PROBE = 0.2;

    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        return ridden(player, state);
    }

    /** The player rides something (without a player: did when the state was taken). */
    static boolean ridden(Player player, HistorySnapshot state) {
        // Inside a vehicle that cannot be found counts as not riding; the snapshot decides only
        // when the player is null or not inside one.
        if (player != null && player.isInsideVehicle()) return player.getVehicle() != null;
        return state != null && state.inVehicle;
    }

    /** The first move seeds the simulation with the move itself and is taken as made; null once seeded. */
    static DeviationResult seed(PlayerData data, double dx, double dy, double dz) {
        if (data.isSimValid()) return null;
        data.setSimVelocity(dx, dy, dz);
        data.setLastSimUpdate(System.currentTimeMillis());
        return DeviationResult.clean().withPredicted(dx, dy, dz);
    }

    /** Of the two predicted steps, the one closer to the move (dx, dy, dz). */
    static double[] closer(double[] a, double[] b, double dx, double dy, double dz) {
        // On a tie the first candidate is kept.
        return PhysicsMath.hypot3(dx - b[0], dy - b[1], dz - b[2]) < PhysicsMath.hypot3(dx - a[0], dy - a[1], dz - a[2]) ? b : a;
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        DeviationResult first = seed(data, dx, dy, dz);
        if (first != null) return first;
        FluidPhysics physics = physicsOf(player, data);
        PassengerState passenger = PassengerState.capture(player);
        boolean onGround = passenger.riding && passenger.vehOnGround;
        // Without a player there is no vehicle, so no rail.
        VehiclePhysics.RailType rail = VehiclePhysics.railUnder(player != null ? player.getVehicle() : null);
        WorldCache world = data.getWorldCache();
        int bx = from.getBlockX();
        int bz = from.getBlockZ();
        // From y 64.1 the probe reads block 63; from y 64.3 it reads the vehicle's own block 64.
        int belowY = (int) Math.floor(from.getY() - SURFACE_PROBE);
        // Only the probed block decides; when it is unknown there is no water or ice, and the
        // result is marked as world-unknown.
        boolean worldKnown = world != null && world.isKnown(bx, belowY, bz);
        // Water in either the vehicle's own block or the probed one counts.
        boolean inWater = worldKnown && (world.isFluid(bx, from.getBlockY(), bz, false) || world.isFluid(bx, belowY, bz, false));
        Material below = worldKnown ? world.getBlockType(bx, belowY, bz) : null;
        boolean onIce = below != null && MovementPhysics.slipperinessFor(below.name()) >= MovementPhysics2.ICE_SLIPPERINESS;

        // The destination's yaw steers the boat step.
        float yaw = to.getYaw();
        double[] predicted = tick(data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(), yaw, onGround, inWater, onIce, rail, physics);
        if (passenger.riding) {
            // Both candidates share the same ground, water, ice and rail conditions; only the
            // starting velocity differs.
            predicted = closer(predicted, tick(passenger.vehVelX, passenger.vehVelY, passenger.vehVelZ, yaw, onGround, inWater, onIce, rail, physics),
                    dx, dy, dz);
        }
        if (rail != VehiclePhysics.RailType.NONE) {
            // A sloped rail lifts or lowers the cart by as much as it moves across.
            double across = Math.hypot(predicted[0], predicted[2]);
            // With 0.3 predicted across, a move up 0.5 is predicted as 0.3, so only the rise
            // beyond the slope counts as deviation.
            predicted[1] = Math.max(-across, Math.min(across, dy));
        }
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();
        double deviation = PhysicsMath.reportDeviation(predicted[0], predicted[1], predicted[2], dx, dy, dz, TOLERANCE);
        return new DeviationResult(deviation, TOLERANCE, rail != VehiclePhysics.RailType.NONE ? "minecart" : "boat", TOLERANCE, worldKnown)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    /** The movement rules of the rider's client; the current ones when its profile is not known. */
    static FluidPhysics physicsOf(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        ClientProfileResolver resolver = plugin != null ? plugin.getProtocolVersionAdapter() : null;
        ClientProfileResolver.ClientProfile profile = resolver != null ? resolver.getProfile(player, data) : null;
        // No plugin, resolver, profile or profile rules all fall back to the current rules.
        return profile != null && profile.physics != null ? profile.physics : FluidPhysics.MODERN;
    }

    private static double[] tick(double vx, double vy, double vz, float yaw, boolean onGround, boolean inWater, boolean onIce,
                                 VehiclePhysics.RailType rail, FluidPhysics physics) {
        // On a rail, yaw and ice do not enter the step.
        if (rail != VehiclePhysics.RailType.NONE) return VehiclePhysics.tick(vx, vy, vz, onGround, physics, rail, inWater);
        return PhysicsSimulator.tick(vx, vy, vz, yaw, onGround, inWater, onIce, physics);
    }
}
