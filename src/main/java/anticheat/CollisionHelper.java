package anticheat;

import com.alpha.novaac.Main;

import java.nio.charset.StandardCharsets;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;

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
}
