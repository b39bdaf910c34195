package anticheat;

import org.bukkit.Location;

/**
 * Whether a rise is a step: a player on the ground walks up onto a block no higher than the step
 * height of its movement rules, and the world has that block's top right under the new feet.
 */
public final class StepVerifier {
    /** How far a block top may lie under the feet and still be the one stepped onto. */
    private static final double TOP_DEPTH = 1.0E-3D;
    /** A step needs some horizontal move: it comes from walking into the block. */
    private static final double MIN_HORIZONTAL = 1.0E-3D;

    private StepVerifier() {
    }

    public static boolean isVerifiedStep(PlayerData data, Location from, Location to, double dx, double dy, double dz,
                                         boolean fromGround, boolean toGround) {
        if (data == null || from == null || to == null || !fromGround || !toGround) return false;
        // !(dy > 0) also rejects NaN. A step needs both a rise and some horizontal move.
        if (!(dy > 0.0D) || Math.hypot(dx, dz) < MIN_HORIZONTAL) return false;
        double stepHeight = CollisionUtil.stepHeightFor(ElytraPhysics.physicsFor(data.getPlayer(), data));
        // Allows a collision epsilon above the step height.
        if (dy > stepHeight + PhysicsMath.COLLISION_EPSILON) return false;
        BlockAccess world = data.getWorldCache();
        // Falls back to the live world when the cache is missing or has no known data.
        if (world == null || !world.hasKnownData()) {
            world = to.getWorld() == null ? null : WorldAccess.live(to.getWorld());
        }
        return world != null && BlockSupport.hasSupportBelow(world, to.getX(), to.getY(), to.getZ(), TOP_DEPTH);
    }
}
