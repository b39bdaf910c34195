package anticheat;

import com.alpha.novaac.Main;
import java.nio.charset.StandardCharsets;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.Material;

public class CollisionHelper {

    private static final double LOW_STEP_MARGIN = 0.3;
    private static final double STEP_UP_LIMIT = 0.6;
    private static final double HORIZONTAL_MARGIN = 0.03;
    private static final double VERTICAL_MARGIN = 0.03;
    private static final double COLLISION_EPSILON = 1.0e-7;

    public static volatile double stepUpMargin = STEP_UP_LIMIT;
    public static volatile double horizontalEpsilon = HORIZONTAL_MARGIN;
    public static volatile double verticalEpsilon = VERTICAL_MARGIN;
    public static volatile boolean strictResolution = false;
    public static volatile boolean strictGround = false;
    public static volatile boolean multiOrderResolution = false;

    private static final double ZERO_OFFSET = 0.0;

    public static final class MovementResult {
        public final double x;
        public final double y;
        public final double z;
        public final boolean horizontalCollision;
        public final boolean verticalCollision;
        public final boolean onGround;
        public final boolean steppedUp;
        public final boolean headHit;
        public final double clippedX;
        public final double clippedY;
        public final double clippedZ;

        public MovementResult(double x,
                              double y,
                              double z,
                              boolean horizontalCollision,
                              boolean verticalCollision,
                              boolean onGround,
                              boolean steppedUp,
                              boolean headHit,
                              double clippedX,
                              double clippedY,
                              double clippedZ) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.horizontalCollision = horizontalCollision;
            this.verticalCollision = verticalCollision;
            this.onGround = onGround;
            this.steppedUp = steppedUp;
            this.headHit = headHit;
            this.clippedX = clippedX;
            this.clippedY = clippedY;
            this.clippedZ = clippedZ;
        }
    }

    public static void configure(Main plugin) {
        if (plugin == null) {
            return;
        }
        stepUpMargin = plugin.getConfig().getDouble(new String(decrypt(""), StandardCharsets.UTF_8), STEP_UP_LIMIT);
        horizontalEpsilon = plugin.getConfig().getDouble(new String(decrypt(""), StandardCharsets.UTF_8), HORIZONTAL_MARGIN);
        verticalEpsilon = plugin.getConfig().getDouble(new String(decrypt(""), StandardCharsets.UTF_8), VERTICAL_MARGIN);
        strictResolution = plugin.getConfig().getBoolean(new String(decrypt(""), StandardCharsets.UTF_8), false);
        strictGround = plugin.getConfig().getBoolean(new String(decrypt(""), StandardCharsets.UTF_8), false);
        multiOrderResolution = plugin.getConfig().getBoolean(new String(decrypt(""), StandardCharsets.UTF_8), false);
    }

    public static boolean isValidStepUp(double verticalDelta) {
        return verticalDelta <= stepUpMargin + verticalEpsilon;
    }

    public static boolean isOutsideWorldBorder(World world, double x, double z) {
        if (world == null) {
            return false;
        }
        WorldBorder border = world.getWorldBorder();
        if (border == null) {
            return false;
        }
        Location center = border.getCenter();
        final double half = border.getSize() / 2.0 - ZERO_OFFSET;
        return x < center.getX() - half
                || x > center.getX() + half
                || z < center.getZ() - half
                || z > center.getZ() + half;
    }

    public static double[] clipToWorldBorder(World world, double x, double z, double dx, double dz) {
        if (world == null) {
            return new double[]{dx, dz};
        }
        WorldBorder border = world.getWorldBorder();
        if (border == null) {
            return new double[]{dx, dz};
        }
        Location center = border.getCenter();
        final double half = border.getSize() / 2.0;
        final double minX = center.getX() - half;
        final double maxX = center.getX() + half;
        final double minZ = center.getZ() - half;
        final double maxZ = center.getZ() + half;

        final double nx = x + dx;
        final double nz = z + dz;

        double outDx = dx;
        double outDz = dz;

        if (nx < minX) {
            outDx = minX - x;
        } else if (nx > maxX) {
            outDx = maxX - x;
        }

        if (nz < minZ) {
            outDz = minZ - z;
        } else if (nz > maxZ) {
            outDz = maxZ - z;
        }

        return new double[]{outDx, outDz};
    }

    // Resolves the movement using the configured step-up margin.
    public static MovementResult resolveMovement(PlayerWorldView world,
                                                 double x,
                                                 double y,
                                                 double z,
                                                 double dx,
                                                 double dy,
                                                 double dz,
                                                 double height,
                                                 boolean allowStep) {
        return resolveMovement(world, x, y, z, dx, dy, dz, height, allowStep, stepUpMargin);
    }

    /**
     * Moves the player's box (0.6 wide, height tall, feet at x, y, z) by dx, dy, dz against the
     * block collision boxes: Y first, then the longer horizontal axis (with multiOrderResolution,
     * both orders, keeping the one that goes further). A move blocked sideways may step up by at
     * most stepHeight when allowStep is set. The player is on ground after a downward collision or,
     * unless strictGround, with support within verticalEpsilon under the new feet. The result holds
     * the new position and the clipped movement.
     */
    public static MovementResult resolveMovement(PlayerWorldView world,
                                                 double x,
                                                 double y,
                                                 double z,
                                                 double dx,
                                                 double dy,
                                                 double dz,
                                                 double height,
                                                 boolean allowStep,
                                                 double stepHeight) {
        if (world == null) {
            return new MovementResult(x + dx, y + dy, z + dz, false, false, false, false, false, dx, dy, dz);
        }
        double ry = collideAxis(world, x, y, z, 0.0, dy, 0.0, height, 1);
        double[] horizontal = resolveHorizontal(world, x, y + ry, z, dx, dz, height);
        double rx = horizontal[0];
        double rz = horizontal[1];
        boolean steppedUp = false;
        if (allowStep && stepHeight > 0.0 && (clipped(rx, dx) || clipped(rz, dz))) {
            double up = collideAxis(world, x, y, z, 0.0, stepHeight, 0.0, height, 1);
            double[] stepped = resolveHorizontal(world, x, y + up, z, dx, dz, height);
            double down = collideAxis(world, x + stepped[0], y + up, z + stepped[1], 0.0, dy - up, 0.0, height, 1);
            if (stepped[0] * stepped[0] + stepped[1] * stepped[1] > rx * rx + rz * rz + COLLISION_EPSILON) {
                rx = stepped[0];
                rz = stepped[1];
                ry = up + down;
                steppedUp = ry > COLLISION_EPSILON;
            }
        }
        boolean horizontalCollision = clipped(rx, dx) || clipped(rz, dz);
        boolean verticalCollision = clipped(ry, dy);
        boolean onGround = verticalCollision && dy < 0.0
                || !strictGround && dy <= 0.0 && BlockSupport.hasSupportBelow(world, x + rx, y + ry, z + rz, verticalEpsilon);
        boolean headHit = verticalCollision && dy > 0.0 && ry < dy;
        return new MovementResult(x + rx, y + ry, z + rz, horizontalCollision, verticalCollision, onGround,
                steppedUp, headHit, rx, ry, rz);
    }

    /** The horizontal move {dx, dz} after clipping, at the given height of the feet. */
    private static double[] resolveHorizontal(BlockAccess world, double x, double y, double z,
                                              double dx, double dz, double height) {
        boolean xFirst = Math.abs(dx) >= Math.abs(dz);
        double[] first = resolveHorizontal(world, x, y, z, dx, dz, height, xFirst);
        if (!multiOrderResolution) {
            return first;
        }
        double[] second = resolveHorizontal(world, x, y, z, dx, dz, height, !xFirst);
        return second[0] * second[0] + second[1] * second[1] > first[0] * first[0] + first[1] * first[1]
                ? second : first;
    }

    private static double[] resolveHorizontal(BlockAccess world, double x, double y, double z,
                                              double dx, double dz, double height, boolean xFirst) {
        if (xFirst) {
            double rx = collideAxis(world, x, y, z, dx, 0.0, 0.0, height, 0);
            return new double[]{rx, collideAxis(world, x + rx, y, z, 0.0, 0.0, dz, height, 2)};
        }
        double rz = collideAxis(world, x, y, z, 0.0, 0.0, dz, height, 2);
        return new double[]{collideAxis(world, x, y, z + rz, dx, 0.0, 0.0, height, 0), rz};
    }

    private static boolean clipped(double resolved, double requested) {
        return Math.abs(resolved - requested) > COLLISION_EPSILON;
    }

    /**
     * Clips a move along one axis (0 = X, 1 = Y, 2 = Z) of the player box against one block box: a
     * box that overlaps the player on the other two axes and lies ahead in the direction of the
     * move limits the move to the gap between them.
     */
    static double clipAxis(double pMinX, double pMaxX, double pMinY, double pMaxY, double pMinZ, double pMaxZ,
                           double bMinX, double bMaxX, double bMinY, double bMaxY, double bMinZ, double bMaxZ,
                           int axis, double move) {
        if (axis != 0 && (pMaxX <= bMinX + COLLISION_EPSILON || pMinX >= bMaxX - COLLISION_EPSILON)) {
            return move;
        }
        if (axis != 1 && (pMaxY <= bMinY + COLLISION_EPSILON || pMinY >= bMaxY - COLLISION_EPSILON)) {
            return move;
        }
        if (axis != 2 && (pMaxZ <= bMinZ + COLLISION_EPSILON || pMinZ >= bMaxZ - COLLISION_EPSILON)) {
            return move;
        }
        double pMin = axis == 0 ? pMinX : axis == 1 ? pMinY : pMinZ;
        double pMax = axis == 0 ? pMaxX : axis == 1 ? pMaxY : pMaxZ;
        double bMin = axis == 0 ? bMinX : axis == 1 ? bMinY : bMinZ;
        double bMax = axis == 0 ? bMaxX : axis == 1 ? bMaxY : bMaxZ;
        if (move > 0.0 && pMax <= bMin + COLLISION_EPSILON) {
            return Math.min(move, bMin - pMax);
        }
        if (move < 0.0 && pMin >= bMax - COLLISION_EPSILON) {
            return Math.max(move, bMax - pMin);
        }
        return move;
    }

    static boolean isCollidable(Material type) {
        return BlockStateCodec.isCollidable(type);
    }

    static double[] materialBox(Material type, int x, int y, int z) {
        return BlockStateCodec.materialBox(type, x, y, z);
    }

    private static byte[] decrypt(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Clips the player's movement along one axis (0 = X, 1 = Y, 2 = Z) against every block
     * collision box in the region swept by the player's bounding box.
     */
    private static double collideAxis(BlockAccess world, double x, double y, double z, double dx, double dy, double dz,
            double height, int axis) {
        double move = axis == 0 ? dx : axis == 1 ? dy : dz;
        // A negligible move skips the block scan and returns exactly zero.
        if (Math.abs(move) <= COLLISION_EPSILON) {
            return 0.0;
        }
        // The box is 0.6 wide, centred on x and z, with its base at y.
        double pMinX = x - 0.3;
        double pMaxX = x + 0.3;
        double pMinY = y;
        double pMaxY = y + height;
        double pMinZ = z - 0.3;
        double pMaxZ = z + 0.3;

        // Block range covered by the box before and after the move, padded slightly, plus one
        // layer below for blocks whose boxes rise above their cell
        int bMinX = (int) Math.floor(Math.min(pMinX, pMinX + dx) - 0.001);
        // The range uses all three deltas, so it spans the whole swept volume on every axis. The
        // 0.001 pad takes in blocks the box only touches at an edge.
        int bMaxX = (int) Math.floor(Math.max(pMaxX, pMaxX + dx) + 0.001);
        int bMinY = (int) Math.floor(Math.min(pMinY, pMinY + dy) - 0.001) - 1;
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
        if (Math.abs(move) < COLLISION_EPSILON) {
            return 0.0;
        }
        return move;
    }
}
