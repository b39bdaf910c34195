package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class BlockCheck extends BaseCheck {

    private static boolean isNearSolidGround(Player player) {
        Location location = player.getLocation();
        if (location == null || location.getWorld() == null) return false;

        try {
            double px = location.getX();
            double py = location.getY();
            double pz = location.getZ();
            int x = (int) Math.floor(px);
            int y = (int) Math.floor(py);
            int z = (int) Math.floor(pz);

            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        Block block = location.getWorld().getBlockAt(x + dx, y + dy, z + dz);
                        Material type = block.getType();
                        if (type == null || type.isAir()) continue;

                        String typeName = type.name();
                        boolean isSolid = typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         type.isSolid();
                        if (isSolid) {
                            double blockCenterX = x + dx + 0.5;
                            double blockCenterZ = z + dz + 0.5;
                            double distanceToCenter = Math.hypot(px - blockCenterX, pz - blockCenterZ);
                            if (distanceToCenter > 1.45) continue;

                            double expectedY;
                            if (!typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                                    !typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                                    !typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                                    !typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
                                if (typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
                                    expectedY = y + dy + 0.5;
                                } else if (typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                           typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
                                    expectedY = y + dy + 1.5;
                                } else {
                                    expectedY = y + dy + 1.0;
                                }
                                if (py >= expectedY - 0.5 && py <= expectedY + 0.7) return true;
                                continue;
                            }

                            // The remaining names are checked against a lower top within a tighter radius.
                            expectedY = y + dy + 0.875;
                            if (distanceToCenter <= 1.35) {
                                if (py >= expectedY - 0.55) {
                                    if (py <= expectedY + 0.75) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

}
