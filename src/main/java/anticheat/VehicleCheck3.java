package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleCheck3 implements PredictionCheck {

    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput moveInput, HistorySnapshot state) {
        Entity vehicle = null;
        if (player != null) {
            if (player.isInsideVehicle()) {
                vehicle = player.getVehicle();
            }
        }
        if (vehicle != null) {
            if (vehicle.getType().name().contains(new String(decodeString(""), StandardCharsets.UTF_8))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot state) {
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();

        if (!data.isSimValid()) {
            data.setSimVelocity(dx, dy, dz);
            data.setLastSimUpdate(System.currentTimeMillis());
            return DeviationResult.clean().withPredicted(dx, dy, dz);
        }

        FluidPhysics physics = resolvePhysics(player, data);

        PassengerState passenger = PassengerState.capture(player);
        boolean onGround = passenger.riding && passenger.vehOnGround;
        boolean inWater = isInFluid(data, from);

        double vx = data.getSimVelX();
        double vy = data.getSimVelY();
        double vz = data.getSimVelZ();

        double[] result = PhysicsEngine.tick(vx, vy, vz, to.getYaw(), onGround, inWater, physics);

        data.setSimVelocity(result[0], result[1], result[2]);

        data.incrementSimTicks();

        double threshold = inWater ? 0.12 : 0.15;

        data.setBuffer(new String(decodeString(""), StandardCharsets.UTF_8), threshold);

        double deviation = DeviationCalculator.reportDeviation(
            result[0], result[1], result[2], dx, dy, dz, threshold);

        return new DeviationResult(deviation, threshold, new String(decodeString(""), StandardCharsets.UTF_8), threshold, true)
            .withPredicted(result[0], result[1], result[2]);
    }

    // Checks the block at the feet and the block above it.
    private static boolean isInFluid(PlayerData data, Location loc) {
        if (data == null) {
            return false;
        }
        WorldCache cache = data.getWorldCache();
        if (cache == null) {
            return false;
        }
        if (loc == null) {
            return false;
        }
        Material feet = cache.getBlockType(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        Material head = cache.getBlockType(loc.getBlockX(), loc.getBlockY() + 1, loc.getBlockZ());

        if (feet != null) {
            if (feet.name().contains(new String(decodeString(""), StandardCharsets.UTF_8))) {
                return true;
            }
        }

        if (head != null) {
            if (head.name().contains(new String(decodeString(""), StandardCharsets.UTF_8))) {
                return true;
            }
        }

        return false;
    }

    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        Main main = Main.getInstance();
        if (main != null) {
            if (main.getProtocolVersionAdapter() != null) {
                ClientProfileResolver.ClientProfile profile = main.getProtocolVersionAdapter().getProfile(player, data);
                if (profile != null) {
                    if (profile.physics != null) {
                        return profile.physics;
                    }
                }
            }
        }
        return FluidPhysics.MODERN;
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decodeString(String encoded) {
        byte[] data = Base64.getDecoder().decode(encoded);
        byte[] key = new byte[]{-30, -35, 32, -5, -108, 108, 17, 97, 80, 81, -74, 97, 106, 67, -54, 45};
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte)(data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
