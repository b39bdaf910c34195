package anticheat;

import org.bukkit.Material;

public class CollisionHelper {

    /**
     * Clips the player's movement along one axis (0 = X, 1 = Y, 2 = Z) against every block
     * collision box in the region swept by the player's bounding box.
     */
    private static double collideAxis(BlockAccess world, double x, double y, double z, double dx, double dy, double dz,
            double height, int axis) {
        double move = axis == 0 ? dx : axis == 1 ? dy : dz;
        // A negligible move skips the block scan and returns exactly zero.
        if (Math.abs(move) <= 1e-07) {
            return 0.0;
        }
        // The box is 0.6 wide, centred on x and z, with its base at y.
        double pMinX = x - 0.3;
        double pMaxX = x + 0.3;
        double pMinY = y;
        double pMaxY = y + height;
        double pMinZ = z - 0.3;
        double pMaxZ = z + 0.3;

        // Block range covered by the box before and after the move, padded slightly
        int bMinX = (int) Math.floor(Math.min(pMinX, pMinX + dx) - 0.001);
        // The range uses all three deltas, so it spans the whole swept volume on every axis. The
        // 0.001 pad takes in blocks the box only touches at an edge.
        int bMaxX = (int) Math.floor(Math.max(pMaxX, pMaxX + dx) + 0.001);
        int bMinY = (int) Math.floor(Math.min(pMinY, pMinY + dy) - 0.001);
        int bMaxY = (int) Math.floor(Math.max(pMaxY, pMaxY + dy) + 0.001);
        int bMinZ = (int) Math.floor(Math.min(pMinZ, pMinZ + dz) - 0.001);
        int bMaxZ = (int) Math.floor(Math.max(pMaxZ, pMaxZ + dz) + 0.001);

        for (int bx = bMinX; bx <= bMaxX; bx++) {
            for (int by = bMinY; by <= bMaxY; by++) {
                for (int bz = bMinZ; bz <= bMaxZ; bz++) {
                    int packed = world.getBlockId(bx, by, bz);
                    Material type = world.getBlockType(bx, by, bz);
                    if (!isCollidable(type) && !BlockStateCodec.hasCollision(packed)) {
                        continue;
                    }
                    int shape = BlockStateCodec.shape(packed);
                    // Shapes 7 and 12 never clip, even when collidable.
                    if (shape == 7 || shape == 12) {
                        continue;
                    }
                    double[][] boxes;
                    if (packed > 0) {
                        boxes = BlockStateCodec.collisionBoxes(packed, bx, by, bz);
                    } else {
                        // No packed state: fall back to a single box derived from the material
                        boxes = new double[1][];
                        boxes[0] = materialBox(type, bx, by, bz);
                    }
                    // Each box clips the result of the previous one, so the move can only shrink
                    // toward the nearest obstacle. Box layout is min X, Y, Z at indices 0 to 2 and
                    // max at 3 to 5.
                    for (double[] box : boxes) {
                        move = clipAxis(pMinX, pMaxX, pMinY, pMaxY, pMinZ, pMaxZ,
                                box[0], box[3], box[1], box[4], box[2], box[5], axis, move);
                    }
                }
            }
        }
        // A tiny leftover after clipping is snapped to zero.
        if (Math.abs(move) < 1e-07) {
            return 0.0;
        }
        return move;
    }
}
