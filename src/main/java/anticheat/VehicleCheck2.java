/*
 * Predicts a ridden vehicle's move for one tick and measures how far the real move strays from it.
 * accepts decides whether the check runs: a mounted player passes only if the vehicle's entity
 * type name contains a decoded string, and an unmounted player passes if the history snapshot
 * still records being in a vehicle. predict starts from the earlier snapshot's velocity and uses
 * the protocol-specific fluid physics and any rail under the vehicle to tick VehiclePhysics. It
 * then compares that predicted step with the actual from-to delta.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Vehicle movement prediction: ticks the vehicle physics from the last known
 * velocity and reports how far the observed move deviates from the prediction.
 */
public final class VehicleCheck2 implements PredictionCheck {

    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        if (player == null || !player.isInsideVehicle()) {
            // With no snapshot there is no record of a recent ride, so the check is skipped.
            if (state == null) return false;

            // Keeps the check active on a move where the player has dismounted but the snapshot
            // still says in vehicle.
            return state.inVehicle;
        }

        Entity vehicle = player.getVehicle();

        if (vehicle == null) return false;

        // Locale.ROOT keeps the upper-casing independent of the server's default locale.
        String type = vehicle.getType().name().toUpperCase(Locale.ROOT);

        // This is a substring match, so any type name containing the decoded text is accepted.
        return type.contains(new String(decodeB64("fDJkBVbN3e8="), StandardCharsets.UTF_8));
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data,
                                    Location from, Location to, HistorySnapshot before) {
        if (player == null || data == null) return DeviationResult.clean();
        if (from == null || to == null)       return DeviationResult.clean();

        FluidPhysics physics = resolvePhysics(player, data);

        // Without a prior snapshot the prediction starts from zero velocity.
        double vX = before != null ? before.velX : 0;
        double vY = before != null ? before.velY : 0;
        double vZ = before != null ? before.velZ : 0;
        // This is null when the player is no longer mounted, and it is passed to railUnder as is.
        Entity vehicleEntity = player.isInsideVehicle() ? player.getVehicle() : null;

        // Rail under the vehicle, if any
        VehiclePhysics.RailType rail = VehiclePhysics.railUnder(vehicleEntity);

        // Tick vehicle physics
        double[] predicted = VehiclePhysics.tick(
                vX, vY, vZ,
                data.isActuallyOnGround(),
                physics,
                rail,
                false
        );

        double actualDX = to.getX() - from.getX();
        double actualDY = to.getY() - from.getY();
        double actualDZ = to.getZ() - from.getZ();

        double deviX = actualDX - predicted[0];
        double deviY = actualDY - predicted[1];
        double deviZ = actualDZ - predicted[2];
        // This is the Euclidean length of the error. For example, an error of (0.1, 0, 0.1) gives
        // about 0.141, which exceeds the Java threshold of 0.12 but stays under the Bedrock
        // threshold of 0.20.
        double dev = Math.sqrt(deviX * deviX + deviY * deviY + deviZ * deviZ);

        // Wider tolerance for Bedrock players
        double thr = data.isBedrockPlayer() ? 0.20 : 0.12;

        return new DeviationResult(dev, thr, new String(decodeB64("Rx5CKXbg6g=="), StandardCharsets.UTF_8), thr, true)
                .withPredicted(predicted[0], predicted[1], predicted[2]);
    }

    // ─── Protocol fluid physics ────────────────────────────────────────────

    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // MODERN is also the result when the profile or its physics is null.
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return FluidPhysics.MODERN;
        ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        if (profile != null && profile.physics != null) {
            return profile.physics;
        }
        return FluidPhysics.MODERN;
    }

    /**
     * Base64-decodes the input, then XORs the bytes in place with a 16-byte key.
     */
    private static byte[] decodeB64(String data) {
        byte[] decoded = Base64.getDecoder().decode(data);
        int len = decoded.length;
        byte[] seed = new byte[16];
        seed[0]=(byte)0x31;seed[1]=(byte)0x7b;seed[2]=(byte)0x2a;seed[3]=(byte)0x40;
        seed[4]=(byte)0x15;seed[5]=(byte)0x8c;seed[6]=(byte)0x8f;seed[7]=(byte)0xbb;
        seed[8]=(byte)0x8a;seed[9]=(byte)0x39;seed[10]=(byte)0xa8;seed[11]=(byte)0x16;
        seed[12]=(byte)0xd3;seed[13]=(byte)0x8a;seed[14]=(byte)0x37;seed[15]=(byte)0x2e;

        // i % 16 repeats the key for inputs longer than 16 bytes.
        for (int i = 0; i < len; i++) decoded[i] = (byte)(decoded[i] ^ seed[i % 16]);
        return decoded;
    }
}
