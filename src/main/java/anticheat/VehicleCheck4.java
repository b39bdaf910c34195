package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class VehicleCheck4 implements PhysicsPredictor {

    @Override
    public CheckDomain domain() {
        return CheckDomain.VEHICLE;
    }

    @Override
    public boolean accepts(Player player, PlayerData data,
                            MoveInput input, HistorySnapshot state) {
        Entity vehicle;
        if (player != null && player.isInsideVehicle()) {
            vehicle = player.getVehicle();
        } else {
            vehicle = null;
        }

        return vehicle != null
                && vehicle.getType().name().contains(new String(decodeXor(""), java.nio.charset.StandardCharsets.UTF_8));
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data,
                                            Location from, Location to,
                                            HistorySnapshot before) {
        // Actual movement this tick
        double actualX = to.getX() - from.getX();
        double actualY = to.getY() - from.getY();
        double actualZ = to.getZ() - from.getZ();

        // Can we simulate the expected movement?
        if (!data.isSimValid()) {
            // Seed the simulation with the observed movement
            data.setSimVelocity(actualX, actualY, actualZ);
            data.setLastSimUpdate(System.currentTimeMillis());
            DeviationResult result = DeviationResult.clean();
            return result.withPredicted(actualX, actualY, actualZ);
        }

        // Vehicle physics profile follows the client's protocol profile.
        FluidPhysics physics = resolvePhysics(player, data);

        // We have a valid simulation — compare
        PassengerState vehicleState = PassengerState.capture(player);
        boolean onGround = vehicleState.riding
                ? vehicleState.vehOnGround
                : false;

        boolean onLava = isOnLava(data, from);

        double[] ds = LiquidPhysicsStep.tick(
                data.getSimVelX(), data.getSimVelY(), data.getSimVelZ(),
                onGround, onLava, physics);
        data.setSimVelocity(ds[0], ds[1], ds[2]);
        data.incrementSimTicks();
        double uncertaintyValue;
        if (onLava) { uncertaintyValue = 0.14; } else {
            uncertaintyValue = 0.18; }
        double uncertainty = uncertaintyValue;
        data.setBuffer(new String(decodeXor(""), java.nio.charset.StandardCharsets.UTF_8), uncertainty);
        double expectedX = ds[0];
        double expectedY = ds[1];
        double expectedZ = ds[2];

        double reported = DeviationReporter.reportDeviation(
                expectedX, expectedY, expectedZ,
                actualX, actualY, actualZ, uncertainty);
        DeviationResult result = new DeviationResult(reported, uncertainty, new String(decodeXor(""), java.nio.charset.StandardCharsets.UTF_8), uncertainty, true);
        return result.withPredicted(ds[0], ds[1], ds[2]);
    }

    /**
     * Checks the block at the feet and the block directly below it against
     * the material name. False when data, its world cache or the location
     * is missing.
     */
    private static boolean isOnLava(anticheat.PlayerData data, Location from) {
        if (data == null) return false;
        if (data.getWorldCache() == null || from == null) return false;
        org.bukkit.Material m = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY(), from.getBlockZ());
        org.bukkit.Material b = data.getWorldCache().getBlockType(from.getBlockX(), from.getBlockY() - 1, from.getBlockZ());
        return (m != null && m.name().contains(new String(decodeXor(""), java.nio.charset.StandardCharsets.UTF_8)))
                || (b != null && b.name().contains(new String(decodeXor(""), java.nio.charset.StandardCharsets.UTF_8)));
    }

    /** Resolves the physics profile for this player via the plugin's
     *  ClientProfileResolver. Falls back to MODERN when the plugin, the
     *  adapter, the profile or its physics is missing. */
    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return FluidPhysics.MODERN;
        ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return (profile == null || profile.physics == null) ? FluidPhysics.MODERN : profile.physics;
    }



    /** Decodes a Base64 string XORed with a fixed 16-byte key. */
    private static byte[] decodeXor(String b64) {
        byte[] data = java.util.Base64.getDecoder().decode(b64);
        byte[] key = new byte[16];
        key[0] = (byte) 245; key[1] = (byte) 225; key[2] = (byte) 5; key[3] = (byte) 237;
        key[4] = (byte) 7; key[5] = (byte) 245; key[6] = (byte) 78; key[7] = (byte) 210;
        key[8] = (byte) 1; key[9] = (byte) 77; key[10] = (byte) 163; key[11] = (byte) 216;
        key[12] = (byte) 95; key[13] = (byte) 194; key[14] = (byte) 162; key[15] = (byte) 254;
        byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i++) out[i] = (byte) (data[i] ^ key[i % key.length]);
        return out;
    }

}
