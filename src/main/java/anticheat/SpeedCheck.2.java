package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.BoundingBox;

public final class SpeedCheck extends AbstractCheck {

    // Samples the block just below the centre of the player's feet; falls back to the location on failure.
    private static Material getBlockBelowPlayer(Player player) {
        try {
            BoundingBox boundingBox = player.getBoundingBox();
            BoundingBox box = boundingBox;
            double minX = box.getMinX();
            double maxX = box.getMaxX();
            // Floor before the int cast so negative coordinates round down: a centre at x = -0.3
            // gives block -1, where a bare cast would give 0.
            int x = (int) Math.floor((minX + maxX) * 0.5);
            double minZ = box.getMinZ();
            double maxZ = box.getMaxZ();
            int z = (int) Math.floor((minZ + maxZ) * 0.5);
            // The extra 0.0000001 keeps an exact half-height from landing in the feet block: minY
            // 64.5 gives floor(63.9999999) = 63, and minY 64.0 gives 63.
            double floor = Math.floor(box.getMinY() - 0.5000001);
            int y = (int) floor;
            World world = player.getWorld();
            return world.getBlockAt(x, y, z).getType();
        } catch (Throwable ignored) {
            try {
                Location loc = player.getLocation();
                World world = player.getWorld();
                int blockX = loc.getBlockX();
                double py = loc.getY() - 0.5000001;
                py = Math.floor(py);
                return world.getBlockAt(blockX, (int) py, loc.getBlockZ()).getType();
            } catch (Throwable ignoredAgain) {
                // Null means the block could not be read; isBlockSpeedFactorSlow treats it as not
                // slow.
                return null;
            }
        }
    }

    /**
     * Only soul sand, soul soil and honey count as slow; null and every other material return
     * false.
     */
    static boolean isBlockSpeedFactorSlow(Material material) {
        if (material == null) {
            return false;
        }
        if (material == Material.SOUL_SAND) {
            return true;
        }
        if (material == Material.SOUL_SOIL) {
            return true;
        }
        if (material != Material.HONEY_BLOCK) {
            return false;
        }
        return true;
    }

    private static boolean hasSoulSpeedBoots(Player player) {
        if (player == null) {
            return false;
        }
        try {
            ItemStack boots = player.getInventory().getBoots();
            // Any Soul Speed level above zero counts. Missing boots or a failing lookup both read
            // as no enchantment.
            return boots != null && boots.getEnchantmentLevel(Enchantment.SOUL_SPEED) > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
