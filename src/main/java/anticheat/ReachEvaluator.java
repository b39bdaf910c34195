package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Judges one attack the way the client picks its target: a ray from the attacker's eyes along
 * their look, tested against the target's hitbox at each place the target stood within the
 * attacker's latency window. The verdict says whether the ray hits a hitbox within reach, and how
 * far the nearest hitbox lies beyond reach.
 */
public final class ReachEvaluator {
    /** Clients before 1.9 pick entities with the hitbox grown by this much on every side. */
    private static final double LEGACY_PICK_MARGIN = 0.1;
    private static final int COMBAT_UPDATE_PROTOCOL = 107;
    /** Position rounding and the target's movement inside one tick. */
    private static final double MOVEMENT_MARGIN = 0.03;
    /** Interpolation and tick delay on top of the attacker's ping. */
    private static final long BASE_WINDOW_MS = 100L;

    /** The outcome of one attack; an unreliable one must not be acted on. */
    public record ReachVerdict(boolean reliable, boolean rayHit, double excess) {}

    /**
     * Evaluates an attack made at {@code now}; {@code hitboxScale} scales the target's hitbox
     * about its feet (1 is its real size).
     */
    public ReachVerdict evaluate(Player attacker, PlayerData data, Entity target, PlayerData targetData,
                                 long now, double hitboxScale, ClientProfileResolver.ClientProfile profile) {
        Location eye = attacker.getEyeLocation();
        Location at = target.getLocation();
        // A missing or different world gives an unreliable verdict with no hit and no excess.
        if (eye == null || at == null || eye.getWorld() == null || !eye.getWorld().equals(at.getWorld())) {
            return new ReachVerdict(false, false, 0.0);
        }
        // Creative, spectator, riding or a teleport exemption on either side makes the verdict
        // unreliable; it is still computed in full.
        boolean reliable = !GameModes.isCreativeOrSpectator(attacker) && !GameModes.inVehicle(attacker)
                && (data == null || !data.isTeleportExempt())
                && (targetData == null || !targetData.isTeleportExempt());

        BoundingBox box = target.getBoundingBox();
        // The width is split about the feet and the height grows up from them. E.g. a 0.6-wide box
        // at scale 1 spreads 0.3 to each side.
        double halfWidth = (box.getMaxX() - box.getMinX()) * 0.5 * hitboxScale;
        double height = (box.getMaxY() - box.getMinY()) * hitboxScale;
        // A protocol of 0 or below, or no profile, is not treated as legacy.
        boolean legacy = profile != null && profile.protocol > 0 && profile.protocol < COMBAT_UPDATE_PROTOCOL;
        double margin = MOVEMENT_MARGIN + (legacy ? LEGACY_PICK_MARGIN : 0.0);
        double reach = PacketReachQueueEngine.MAX_REACH + ReachBonus.bonus(attacker);

        Vector look = eye.getDirection();
        double nearest = Double.MAX_VALUE;
        double rayEntry = Double.MAX_VALUE;
        for (double[] feet : positions(attacker, data, target, at, now)) {
            double minX = feet[0] - halfWidth - margin, maxX = feet[0] + halfWidth + margin;
            double minY = feet[1] - margin, maxY = feet[1] + height + margin;
            double minZ = feet[2] - halfWidth - margin, maxZ = feet[2] + halfWidth + margin;
            // Per axis, the eye's distance to the box, which is zero when the eye lies within the
            // box's span on that axis.
            double dx = Math.max(0.0, Math.max(minX - eye.getX(), eye.getX() - maxX));
            double dy = Math.max(0.0, Math.max(minY - eye.getY(), eye.getY() - maxY));
            double dz = Math.max(0.0, Math.max(minZ - eye.getZ(), eye.getZ() - maxZ));
            // Both minimums are taken over every position, so the position most favourable to the
            // attacker decides.
            nearest = Math.min(nearest, Math.sqrt(dx * dx + dy * dy + dz * dz));
            rayEntry = Math.min(rayEntry, rayEntry(eye, look, minX, minY, minZ, maxX, maxY, maxZ));
        }
        // A hit needs the ray to enter some box within reach. The excess is how far the nearest
        // box lies beyond reach, or zero.
        return new ReachVerdict(reliable, rayEntry <= reach, Math.max(0.0, nearest - reach));
    }

    /** The target's feet now and at each recorded position within the attacker's latency window. */
    private static List<double[]> positions(Player attacker, PlayerData data, Entity target, Location at, long now) {
        List<double[]> result = new ArrayList<>();
        // The current position is always tested, even without any history.
        result.add(new double[] {at.getX(), at.getY(), at.getZ()});
        Main plugin = Main.getInstance();
        PositionHistory2 history = plugin != null ? plugin.getEntityPositionBuffer() : null;
        if (history == null) return result;
        long ping = data != null ? data.getPing() : 0L;
        LatencyMonitor guard = plugin.getBacktrackLatencyGuard();
        // Without the guard, the window is 100 ms plus the ping, capped at
        // LatencyMonitor.MAX_WINDOW_MS; a negative ping counts as 0. E.g. a ping of 80 gives 180
        // ms.
        long window = guard != null ? guard.window(attacker.getUniqueId(), ping)
                : Math.min(LatencyMonitor.MAX_WINDOW_MS, BASE_WINDOW_MS + Math.max(0L, ping));
        UUID world = at.getWorld() != null ? at.getWorld().getUID() : null;
        for (PositionHistory2.Sample s : history.between(target.getUniqueId(), now - window, now)) {
            // Samples from another world are skipped. When the target's world is null, every
            // sample is taken.
            if (world == null || world.equals(s.world())) result.add(new double[] {s.x(), s.y(), s.z()});
        }
        return result;
    }

    /** Distance along the look ray to where it enters the box; MAX_VALUE when it misses. */
    private static double rayEntry(Location eye, Vector look, double minX, double minY, double minZ,
                                   double maxX, double maxY, double maxZ) {
        // Near starts at 0, so a box around the eye gives 0 and a box wholly behind the eye
        // misses.
        double near = 0.0;
        double far = Double.MAX_VALUE;
        double[] origin = {eye.getX(), eye.getY(), eye.getZ()};
        double[] dir = {look.getX(), look.getY(), look.getZ()};
        double[] min = {minX, minY, minZ};
        double[] max = {maxX, maxY, maxZ};
        for (int axis = 0; axis < 3; axis++) {
            // A ray parallel to this axis never crosses its two planes; it misses unless the eye
            // lies between them.
            if (Math.abs(dir[axis]) < 1.0E-9) {
                if (origin[axis] < min[axis] || origin[axis] > max[axis]) return Double.MAX_VALUE;
                continue;
            }
            double t1 = (min[axis] - origin[axis]) / dir[axis];
            double t2 = (max[axis] - origin[axis]) / dir[axis];
            // The look direction is a unit vector, so these distances are in blocks.
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return Double.MAX_VALUE;
        }
        return near;
    }
}
