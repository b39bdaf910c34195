package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BedrockGroundAirPredictor implements PhysicsPredictor {
    private static final double BASE_TOLERANCE = 0.012D;
    private static final double MAX_TOLERANCE = 0.055D;

    @Override
    public CheckDomain domain() {
        return CheckDomain.GROUND_AIR;
    }

    @Override
    public boolean accepts(Player player, PlayerData data, MoveInput input, HistorySnapshot state) {
        return data != null && data.isBedrockPlayer();
    }

    @Override
    public DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before) {
        DeviationResult result = ElytraPhysics.predict(player, data, from, to, before, ElytraPhysics.FlightMode.GROUND);
        if (result == null || result.isUnprotected() || data == null) {
            return result;
        }
        double epsilon = estimateTolerance(player, from, to);
        if (epsilon <= 0.0D) {
            return result;
        }
        if (data.uncertainty() != null) {
            data.uncertainty().add(new String(decodeBytes(""), StandardCharsets.UTF_8), epsilon * 0.65D, new String(decodeBytes(""), StandardCharsets.UTF_8));
            data.uncertainty().add(new String(decodeBytes(""), StandardCharsets.UTF_8), epsilon, new String(decodeBytes(""), StandardCharsets.UTF_8));
        }
        double toleranceUsed = result.toleranceUsed();
        double expandedTol = toleranceUsed + epsilon;
        data.setBuffer(new String(decodeBytes(""), StandardCharsets.UTF_8), epsilon);
        return new DeviationResult(result.deviation(), expandedTol, result.mode(), Math.max(result.uncertainty(), expandedTol), result.worldKnown(), result.predictedDx(), result.predictedDy(), result.predictedDz(), result.unprotectedDomain());
    }

    // Extra tolerance grows with the number of complex blocks sampled around the player.
    private static double estimateTolerance(Player player, Location from, Location to) {
        double eps = BASE_TOLERANCE;
        if (player == null) {
            return eps;
        }
        Location location;
        if (to != null) {
            location = to;
        } else {
            location = from != null ? from : player.getLocation();
        }
        if (location != null && location.getWorld() != null) {
            try {
                int complexHits = 0;
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dz = -1; dz <= 1; dz++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            Block block = location.clone().add(dx * 0.35D, dy * 0.45D, dz * 0.35D).getBlock();
                            if (isComplexBlock(block.getType())) {
                                complexHits++;
                            }
                        }
                    }
                }
                if (complexHits > 0) {
                    eps = Math.min(MAX_TOLERANCE, BASE_TOLERANCE + (complexHits * 0.006D));
                }
            } catch (Throwable ignored) {
                return BASE_TOLERANCE;
            }
            return eps;
        }
        return eps;
    }

    private static boolean isComplexBlock(Material type) {
        if (type == null || type.isAir()) {
            return false;
        }
        String name = type.name();
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        if (name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8))) {
            return true;
        }
        return name.contains(new String(decodeBytes(""), StandardCharsets.UTF_8));
    }

    // Base64-decodes and XORs with a repeating 16-byte key.
    private static byte[] decodeBytes(String encoded) {
        byte[] buf = Base64.getDecoder().decode(encoded);
        int len = buf.length;
        byte[] keyRaw = new byte[16]; // placeholder key
        for (int i = 0; i < len; i++) {
            buf[i] = (byte) (buf[i] ^ keyRaw[i % keyRaw.length]);
        }
        return buf;
    }
}
