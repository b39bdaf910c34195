package anticheat;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Whether blocks hold a player up: a collision box under the player's footprint (0.6 wide) whose
 * top lies at the feet or at most a given depth below them.
 */
public final class BlockSupport {
    private static final double HALF_WIDTH = 0.3;
    /** A box top this far above the feet still counts: the feet rest on it, not in it. */
    private static final double TOUCH = 1.0e-4;
    /** Depth of ground contact, the collision code's default vertical margin. */
    private static final double GROUND_DEPTH = 0.03;
    /** Boxes of decorations this thin or thinner (carpets, snow layers, lily pads, plates). */
    private static final double THIN_HEIGHT = 0.1875;

    private BlockSupport() {}

    /** Support in contact with the feet. */
    public static boolean hasSupportBelow(BlockAccess world, double x, double y, double z) {
        return hasSupportBelow(world, x, y, z, GROUND_DEPTH);
    }

    public static boolean hasSupportBelow(BlockAccess world, double x, double y, double z, double depth) {
        if (world == null) return false;
        double minX = x - HALF_WIDTH;
        double maxX = x + HALF_WIDTH;
        double minZ = z - HALF_WIDTH;
        double maxZ = z + HALF_WIDTH;
        // Fences and walls reach 1.5 blocks up, so the layer below the lowest top is scanned too.
        int minY = (int) Math.floor(y - depth) - 1;
        // The feet's own layer is scanned for tops up to TOUCH above them; e.g. y 64.0, depth 0.03
        // scans layers 64 down to 62.
        int maxY = (int) Math.floor(y + TOUCH);
        for (int bx = (int) Math.floor(minX); bx <= (int) Math.floor(maxX); bx++) {
            for (int bz = (int) Math.floor(minZ); bz <= (int) Math.floor(maxZ); bz++) {
                // Top-down scan; the first supporting box ends the search.
                for (int by = maxY; by >= minY; by--) {
                    for (double[] box : BlockStateCodec.boxesAt(world, bx, by, bz)) {
                        // Overlap is strict: a box that only touches the footprint's edge does not
                        // hold the player.
                        boolean under = box[0] < maxX && box[3] > minX && box[2] < maxZ && box[5] > minZ;
                        // E.g. feet at y 64.0 with depth 0.03 accept box tops from 63.97 to
                        // 64.0001.
                        if (under && box[4] <= y + TOUCH && box[4] >= y - depth) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Support under feet at the location, read from the server's world (main thread). */
    public static boolean hasSupportBelow(Location feet) {
        World world = feet == null ? null : feet.getWorld();
        // A location without a world has no support.
        if (world == null) return false;
        return hasSupportBelow(WorldAccess.live(world), feet.getX(), feet.getY(), feet.getZ());
    }

    /**
     * True when the block at the feet or the one below is a thin decoration a player stands on:
     * its collision reaches no higher than 3/16 above its base.
     */
    public static boolean isThinSupportDecoration(BlockAccess world, int x, int y, int z) {
        if (world == null) return false;
        return isThin(world, x, y, z) || isThin(world, x, y - 1, z);
    }

    private static boolean isThin(BlockAccess world, int x, int y, int z) {
        double[][] boxes = BlockStateCodec.boxesAt(world, x, y, z);
        // A block without boxes is not something one stands on.
        if (boxes.length == 0) return false;
        for (double[] box : boxes) {
            // Heights count from the block's base y; one box taller than 3/16 makes the whole
            // block not thin.
            if (box[4] - y > THIN_HEIGHT) return false;
        }
        return true;
    }
}
