package anticheat;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/**
 * The flat-ground model of a move: a move that starts and ends on the ground with no change of
 * height, outside fluids and climbables, is explained by ground friction carrying the last move on
 * plus one tick of ground acceleration, and by nothing else.
 */
public final class MovementExplainer {
    /** Height change that still counts as level (float noise on the ground). */
    private static final double LEVEL_DY = 1.0E-4D;
    /** The tolerance of the flat-ground model: its base, and how ping and jitter widen it. */
    private static final double BASE_TOLERANCE = 0.02D;
    /**
     * Ping adds 0.0001 per ms, capped at 0.03 (reached at 300 ms).
     */
    private static final double PER_PING_MS = 0.0001D;
    private static final double MAX_PING_TOLERANCE = 0.03D;
    /**
     * Jitter adds 0.0002 per ms of variance, capped at 0.02 (reached at 100 ms), so the tolerance
     * never exceeds 0.07.
     */
    private static final double PER_JITTER_MS = 0.0002D;
    private static final double MAX_JITTER_TOLERANCE = 0.02D;

    private MovementExplainer() {
    }

    /** Whether the move is one the flat-ground model covers. */
    public static boolean isApplicable(PredictionContext ctx, Player player, PlayerData data) {
        // With any input missing, the model does not apply.
        if (ctx == null || player == null || data == null) return false;
        if (!ctx.worldKnown() || ctx.unprotectedDomain() != Domain.NONE) return false;
        HistorySnapshot before = ctx.beforeRef();
        HistorySnapshot after = ctx.afterRef();
        // Both ends must be on the ground with a known start, and the height may change by at most
        // 0.0001.
        if (!before.initialized || !before.onGround || !after.onGround || Math.abs(ctx.clientDy()) > LEVEL_DY) return false;
        if (data.isVelocityExempt() || data.isTeleportExempt() || player.isFlying() || player.isGliding()
                || player.isRiptiding() || player.isSwimming() || player.isInWater() || player.isClimbing()
                || GameModes.inVehicle(player)) {
            return false;
        }
        PlayerWorldView world = data.getWorldCache();
        if (world == null) return false;
        // Math.floor rather than a cast, so negative coordinates land in the right block: -0.5
        // gives -1, not 0.
        int bx = (int) Math.floor(before.x);
        int bz = (int) Math.floor(before.z);
        int by = (int) Math.floor(before.y);
        // The block at the start must not be liquid, and blocks must hold the player at both ends,
        // not just the ground flags.
        return !world.isLiquid(bx, by, bz) && BlockSupport.hasSupportBelow(world, before.x, before.y, before.z)
                && BlockSupport.hasSupportBelow(world, after.x, after.y, after.z);
    }

    /**
     * The largest horizontal move the flat-ground model allows: the last move after the friction
     * of the block under the start, plus a sprinting tick of ground acceleration with the player's
     * speed effects; infinite when the move has no known start.
     */
    public static double maxExplainableHorizontal(PredictionContext ctx, Player player, PlayerData data) {
        // Infinity lets any move pass when the limit cannot be worked out.
        if (ctx == null || player == null || data == null || !ctx.beforeRef().initialized) return Double.POSITIVE_INFINITY;
        HistorySnapshot before = ctx.beforeRef();
        PlayerWorldView world = data.getWorldCache();
        Material below = world == null ? null
                : world.getBlockType((int) Math.floor(before.x), (int) Math.floor(before.y - 0.5000001D), (int) Math.floor(before.z));
        // When the world cache or block is unknown, the slipperiness lookup gets null.
        double slipperiness = MovementPhysics.slipperinessFor(below == null ? null : below.name());
        double friction = slipperiness * MovementPhysics2.AIR_DRAG_XZ;
        double speed = MovementPhysics2.MOVEMENT_SPEED_BASE * MovementEffects2.movementSpeedMultiplier(player);
        // The last horizontal speed, carried into this tick by friction.
        double carried = Math.hypot(before.velX, before.velZ) * friction;
        // Acceleration is taken as sprinting, the largest case.
        return carried + MovementPhysics.groundAcceleration(speed, slipperiness, true);
    }

    /** The tolerance of the flat-ground model for this player: its base, widened by ping and its jitter. */
    public static double groundFlatTolerance(PlayerData data) {
        // Without player data, only the base tolerance applies.
        if (data == null) return BASE_TOLERANCE;
        // Negative ping counts as 0. Ping 150 gives 0.015; ping 400 is capped at 0.03.
        double ping = Math.min(MAX_PING_TOLERANCE, Math.max(0, data.getPing()) * PER_PING_MS);
        double jitter = Math.min(MAX_JITTER_TOLERANCE, Math.max(0.0D, data.getPingVariance()) * PER_JITTER_MS);
        // Ping 150 and variance 50 give 0.02 + 0.015 + 0.01 = 0.045.
        return BASE_TOLERANCE + ping + jitter;
    }
}
