/*
 * Checks the movement of a player riding certain vehicles by simulating the vehicle's velocity one
 * tick at a time and comparing it with the observed change in position. accepts filters by vehicle
 * type name, and predict advances a velocity stored in PlayerData through PlayerPhysicsStep.tick,
 * using physics chosen for the player's client profile. Because the simulated velocity stays in
 * PlayerData between calls, each predict call builds on the previous prediction rather than on the
 * last observed move.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehiclePredictionCheck3 implements PredictionCheck {

    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData ignoredData, MoveInput ignoredInput, HistorySnapshot ignoredHistory) {
        Entity vehicle = player != null && player.isInsideVehicle()
                ? player.getVehicle()
                : null;
        if (vehicle == null) {
            return false;
        }
        // Accepts only when the type name contains the first decoded text and does not contain the
        // second; a player with no vehicle is rejected before this point.
        return vehicle.getType().name().contains(new String(decodeString("TMtF"), StandardCharsets.UTF_8))
                && !vehicle.getType().name().contains(new String(decodeString("TMtFElgl"), StandardCharsets.UTF_8));
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot ignoredHistory) {
        double actualDX = to.getX() - from.getX();
        double actualDY = to.getY() - from.getY();
        double actualDZ = to.getZ() - from.getZ();

        // No valid simulation yet: seed it with the observed movement
        if (!data.isSimValid()) {
            data.setSimVelocity(actualDX, actualDY, actualDZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationResult.clean().withPredicted(actualDX, actualDY, actualDZ);
        }

        FluidPhysics physics = resolvePhysics(player, data);
        PassengerState state = PassengerState.capture(player);
        // Ground physics apply only when the state reports both riding and the vehicle on the
        // ground; otherwise the step runs as airborne.
        boolean onGround = state.riding && state.vehOnGround;

        double simVX = data.getSimVelX();
        double simVY = data.getSimVelY();
        double simVZ = data.getSimVelZ();

        double[] predicted = PlayerPhysicsStep.tick(simVX, simVY, simVZ, onGround, physics);
        // The prediction, not the observed move, is stored, so any drift between the two carries
        // into later ticks.
        data.setSimVelocity(predicted[0], predicted[1], predicted[2]);
        data.incrementSimTicks();
        // This fixed tolerance is written to the buffer, passed to the deviation calculation and
        // stored twice in the result.
        double baseUncertainty = 0.11;
        data.setBuffer(new String(decodeString("T+tvC38IOJbzmzcjqJg="), StandardCharsets.UTF_8), baseUncertainty);

        double pdX = predicted[0];
        double pdY = predicted[1];
        double pdZ = predicted[2];

        double deviation = DeviationCalculator.reportDeviation(
                pdX, pdY, pdZ, actualDX, actualDY, actualDZ, baseUncertainty
        );

        return new DeviationResult(deviation, baseUncertainty, new String(decodeString("bOtl"), StandardCharsets.UTF_8), baseUncertainty, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Falls back to MODERN physics when the plugin, its adapter, the profile or the profile's
        // physics is null.
        if (plugin != null && plugin.getProtocolVersionAdapter() != null) {
            ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
            if (profile != null) {
                if (profile.physics != null) {
                    return profile.physics;
                }
            }
            return FluidPhysics.MODERN;
        } else return FluidPhysics.MODERN;
    }

    // Base64-decodes the input and XORs it with a fixed 16-byte key
    private static byte[] decodeString(String data) {
        byte[] raw = java.util.Base64.getDecoder().decode(data);
        byte[] key = new byte[]{28, -126, 2, 94, 17, 107, 93, -28, -121, -6, 94, 77, -36, -31, 98, -15};
        for (int i = 0; i < raw.length; i++) {
            // The key index wraps every 16 bytes, so input byte 16 is XORed with key[0] again.
            raw[i] = (byte)(raw[i] ^ key[i % key.length]);
        }
        return raw;
    }
}
