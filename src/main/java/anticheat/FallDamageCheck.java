package anticheat;

import java.util.Locale;

import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

/**
 * Fall damage dodged by ground claims: the server counts a fall from the client's ground flag, so
 * a client that claims ground in mid-air has its fall distance reset and lands without the damage
 * it owes. The check adds up the fall of the client's own moves from its last supported ground and
 * compares it, on the next supported landing, with the fall the server had counted; a gap after a
 * ground claim over nothing is the dodge.
 */
public final class FallDamageCheck extends Check2 {
    private static final String BUFFER = "FallDamage";
    /** A fall up to this many blocks costs nothing. */
    private static final double SAFE_FALL = 3.0D;
    /** Blocks of fall the server may miss before it counts (rounding, a late sample). */
    private static final double MISSING_TOLERANCE = 1.0D;
    /** How far under the feet a block top still holds them up. */
    private static final double SUPPORT_DEPTH = 0.03D;
    private static final double ALERT_BUFFER = 2.0D;
    private static final double RELAX = 0.25D;

    private double clientFall;
    private double serverFall;
    private boolean groundClaimedInAir;

    public FallDamageCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return "NoFall";
    }

    @Override
    public String category() {
        return "movement";
    }

    @Override
    public Evidence evidence() {
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        return CheckTier.SIMULATION;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        Player player = player();
        if (ctx == null || player == null || data == null || plugin() == null) return;
        if (exempt(player)) {
            // Exempt moves clear the fall, so it is not carried into the next landing that is
            // checked.
            reset();
            return;
        }
        // These moves return without a reset, so the fall keeps adding up across them.
        if (!ctx.worldKnown() || ctx.unprotectedDomain() != Domain.NONE) return;
        HistorySnapshot after = ctx.afterRef();
        // Without parsed input, the ground flag recorded in the snapshot after the move is used.
        boolean claim = ctx.input() != null ? ctx.input().onGround() : after.onGround;
        boolean supported = BlockSupport.hasSupportBelow(data.getWorldCache(), after.x, after.y, after.z, SUPPORT_DEPTH);
        double dy = ctx.clientDy();
        // Only downward moves add to the sum; a rise never reduces it.
        if (dy < 0.0D) clientFall -= dy;
        // The player is still airborne, or claims ground over nothing. The claim is noted, and the
        // server's fall distance is sampled again so its last airborne value is the one compared.
        if (!claim || !supported) {
            if (claim) groundClaimedInAir = true;
            serverFall = player.getFallDistance();
            return;
        }
        // The landing move's own drop is added, since the server sample was taken before this
        // move.
        double counted = serverFall + Math.max(0.0D, -dy);
        double missing = clientFall - counted;
        if (groundClaimedInAir && clientFall > SAFE_FALL && missing > MISSING_TOLERANCE) {
            // The buffer grows by 1, plus up to 2 for the fall past safe. A 6-block fall adds 1 +
            // 3/3 = 2 and alerts at once. A 4-block fall adds about 1.33, so two such landings are
            // needed.
            data.incrementBuffer(BUFFER, 1.0D + Math.min(2.0D, (clientFall - SAFE_FALL) / SAFE_FALL));
            if (data.getBuffer(BUFFER) >= ALERT_BUFFER) {
                plugin().sendAlert(player, name(), String.format(Locale.ROOT,
                        "landed from a %.2f block fall, the server counted %.2f after a ground claim in mid-air",
                        clientFall, counted), null);
                // Half a point is kept, so a repeat reaches the alert level sooner than a fresh
                // start would.
                data.setBuffer(BUFFER, 0.5D);
            }
        } else {
            data.decrementBuffer(BUFFER, RELAX);
        }
        // Any supported landing ends the tracked fall, whether it flagged or not.
        reset();
    }

    /** Moves whose fall the server does not count from the ground flag, or that take no damage. */
    private boolean exempt(Player player) {
        return GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.getAllowFlight()
                || player.isGliding() || player.isRiptiding() || GameModes.inVehicle(player) || player.isInWater()
                || player.isClimbing() || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.LEVITATION) || data.isTeleportExempt();
    }

    private void reset() {
        clientFall = 0.0D;
        serverFall = 0.0D;
        groundClaimedInAir = false;
    }
}
