package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import org.bukkit.Material;

/** Collision helpers for block types and per-physics player dimensions. */
public class CollisionUtil {
    private static boolean isObstructing(Material type) {
        // Air and fluids never obstruct; a few named material groups always do,
        // everything else falls back to the block's own solidity.
        if (type == Material.AIR || type == Material.WATER || type == Material.LAVA) return false;
        String name = type.name();
        if (name.contains(new String(decrypt(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decrypt(""), StandardCharsets.UTF_8)) && !name.contains(new String(decrypt(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decrypt(""), StandardCharsets.UTF_8)) || name.contains(new String(decrypt(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decrypt(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decrypt(""), StandardCharsets.UTF_8)) || name.contains(new String(decrypt(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decrypt(""), StandardCharsets.UTF_8))) return true;
        if (name.contains(new String(decrypt(""), StandardCharsets.UTF_8)) || name.contains(new String(decrypt(""), StandardCharsets.UTF_8))) return true;

        return type.isSolid();
    }

    /**
     * Returns the step-up height for the given physics.
     */
    public static double stepHeightFor(FluidPhysics physics) {
        return PlayerDimensions.forPhysics(physics).stepHeight;
    }

    /**
     * Returns the player bounding-box width for the given physics.
     */
    public static double widthFor(FluidPhysics physics) {
        PlayerDimensions dims = PlayerDimensions.forPhysics(physics);
        return dims.width;
    }

    /** True when a block's collision box holds up a player whose feet are at x, y, z. */
    public static boolean isOnGround(WorldCache cache, double x, double y, double z) {
        return BlockSupport.hasSupportBelow(cache, x, y, z);
    }

    // Base64-decodes the input and XORs it with a repeating 16-byte key.
    private static byte[] decrypt(String encoded) {
        byte[] data = java.util.Base64.getDecoder().decode(encoded);
        byte[] key = new byte[] { 0x19, (byte) 0xAE, 0x72, 0x69, (byte) 0xFD, 0x02, 0x30, 0x1F, (byte) 0xBE, 0x41, (byte) 0xE6, (byte) 0x9F, (byte) 0xA9, 0x14, 0x79, 0x3D };
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return data;
    }
}
