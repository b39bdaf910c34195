package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

public final class BlockCheck extends AbstractCheck {

    /**
     * True if {@code clientDy} is within tolerance of a predicted vertical velocity
     * on a jump arc starting at {@code jumpHeight}, over at most 16 ticks.
     */
    private static boolean matchesJumpArc(
            double clientDy,
            int airTicks,
            double jumpHeight) {
        // The arc starts at jumpHeight, so the first value is compared as-is. For example, 0.42
        // becomes (0.42 - 0.08) * 0.98 = 0.3332 on the next tick.
        double predictedDy = jumpHeight;
        for (int i = 0; i < 16; i++) {
            // A client value within 0.045 of any tick on the arc counts as a match. There is no
            // check that it is the tick matching the time in the air.
            if (Math.abs(clientDy - predictedDy) <= 0.045) return true;
            // gravity then drag
            predictedDy = (predictedDy - 0.08) * 0.98;
            // Stop once the prediction is falling faster than 0.55 per tick. Later ticks would
            // only fall further, so more checks are not needed.
            if (predictedDy < -0.55) break;
        }
        return false;
    }

    /** True if the player is in water or a matching block is found around or just below them. */
    private static boolean isInLiquid(Player player) {
        if (player == null) return false;
        try {
            if (player.isInWater()) return true;
            Location loc = player.getLocation();
            if (loc == null || loc.getWorld() == null) return false;
            // Samples block names from the feet upward in steps of 0.4, roughly covering the
            // player's height.
            for (double oy = 0.0; oy <= 1.6; oy += 0.4) {
                Material m = loc.clone().add(0, oy, 0).getBlock().getType();
                String n = m.name();
                if (n.contains(new String(decode("cIwivdg="), StandardCharsets.UTF_8)) || n.contains(new String(decode("a4wguQ=="), StandardCharsets.UTF_8))) {
                    return true;
                }
                if (n.contains(new String(decode("ZZg0usZV"), StandardCharsets.UTF_8))) {
                    return true;
                }
            }
            // A block just under the feet also counts, for a player standing on its surface.
            Material below = loc.clone().add(0, -0.2, 0).getBlock().getType();
            String bn = below.name();
            return bn.contains(new String(decode("cIwivdg="), StandardCharsets.UTF_8)) || bn.contains(new String(decode("a4wguQ=="), StandardCharsets.UTF_8)) || bn.contains(new String(decode("ZZg0usZV"), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return false;
        }
    }

    /** True if a matching block is found below the player or under their bounding box. */
    private static boolean isNearSpecialBlock(Player player) {
        if (player == null) return false;
        try {
            Location loc = player.getLocation();
            double[] yOffs = {0.05, 0.2, 0.5, 1.0};
            for (double yo : yOffs) {
                Block b = loc.clone().subtract(0, yo, 0).getBlock();
                if (b != null) {
                    String n = b.getType().name();
                    if (n.contains(new String(decode("dIIjtNVDT8yy"), StandardCharsets.UTF_8)) || n.contains(new String(decode("dIIjtNVDQcu6"), StandardCharsets.UTF_8))) {
                        return true;
                    }
                }
            }
            BoundingBox bb = player.getBoundingBox();
            // Flooring the box bounds takes in every block column the box overlaps. A player
            // standing across a block edge is checked against each block under them.
            int minX = (int) Math.floor(bb.getMinX());
            int maxX = (int) Math.floor(bb.getMaxX());
            int minZ = (int) Math.floor(bb.getMinZ());
            int maxZ = (int) Math.floor(bb.getMaxZ());
            // This is one layer, 0.15 below the bottom of the box.
            int y = (int) Math.floor(bb.getMinY() - 0.15);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    String n = player.getWorld().getBlockAt(x, y, z).getType().name();
                    if (n.contains(new String(decode("dIIjtNVDT8yy"), StandardCharsets.UTF_8)) || n.contains(new String(decode("dIIjtNVDQcu6"), StandardCharsets.UTF_8))) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /** Base64-decodes the input and XORs it with a repeating 16-byte key. */
    private static byte[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        byte[] key = {39, -51, 118, -8, -118, 16, 14, -126, -10, 76, -19, 74, -67, -105, 45, 67};
        // The key repeats every 16 bytes, so inputs of any length decode.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
