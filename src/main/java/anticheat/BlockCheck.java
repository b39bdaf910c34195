/*
 * Flags illegitimate airborne movement for one player by comparing each move's client deltas with
 * vanilla gravity, jump arcs, nearby blocks and the movement prediction. Evidence builds up in
 * named buffers kept in the player data, and an alert goes out when a buffer or a streak passes
 * its threshold. onPostPrediction is the entry point: it hands the last move frame to the movement
 * processor, then, when legacy heuristics are enabled, runs checkLegacyFlight. That method works
 * through a long chain of exemptions before its hover, glide, ballistic, simulation and
 * candidate-residual layers. Streak and last-value fields on the instance carry state from one
 * move to the next, so the hooks must run once per move and in order.
 */
package anticheat;

import java.util.List;
import java.util.Locale;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import java.nio.charset.StandardCharsets;
import org.bukkit.util.Vector;
import java.util.Base64;
import org.bukkit.util.BoundingBox;

/**
 * Fly detection using motion analysis:
 * - Vertical motion abuse & hover detection
 * - Glide hack patterns
 * - Ballistic drift during free fall
 * - Residuals against simulated movement candidates
 */
public final class BlockCheck extends Check2 {

    /**
     * Static, so every instance of the check shares it; the candidate limit is set again just
     * before each search for that reason.
     */
    private static final CandidateSearch groundAir = new CandidateSearch();
    /**
     * Together with lastNearSupport, caches the hasGroundBelow probe so that it runs at most once
     * per data tick, even if the check runs twice in that tick.
     */
    private int lastCheckedTick = Integer.MIN_VALUE;
    private boolean lastNearSupport;
    /**
     * Vertical velocity the ballistic integrator carries from move to move. NaN means unseeded,
     * and the next eligible move seeds it from its own dy instead of comparing.
     */
    private double ballisticVelY = Double.NaN;
    /**
     * Upward drift summed over the moves where the player rose above the gravity prediction; it
     * decays on moves that follow the curve.
     */
    private double ballisticDrift;
    /**
     * Number of flagPlayer calls that each came within FLAG_RUN_MS of the previous one; cleared
     * after an alert or a tolerated free fall.
     */
    private int consecutiveFlags;
    /**
     * dy of the previous move seen by the glide layer, used to tell a held or clamped fall speed
     * from gravity acceleration; NaN after every reset.
     */
    private double lastVerticalSpeed = Double.NaN;
    /**
     * Run of moves whose fall speed stays inside the clamp window; it drops by one, not to zero,
     * on a mismatch.
     */
    private int clampedFallStreak;
    private int flatHoverStreak;
    /**
     * The -9999 start keeps the 120- and 200-tick contact windows closed until real contact is
     * recorded.
     */
    private int lastMaterialContactTick = -9999;
    /**
     * Same sentinel as above, for the web and stuck-block timer.
     */
    private int lastInsideWebTick = -9999;
    private int stableHoverStreak;
    private int hoverGlideStreak;
    /**
     * Moves since verified ground, counted here because the data's air-tick counter can lag;
     * capped at 100000 so it cannot overflow.
     */
    private int groundlessTicks;
    private double lastHorizontalSpeed = Double.NaN;
    private int simHoverStreak;
    private int airControlStreak;
    /**
     * Wall-clock time of the last flagPlayer call; 0 means none yet, so the first flag always
     * starts a run of one.
     */
    private long lastFlagTime;
    /** Elytra: the firework pause, the speed and length of a level cruise, the length of a stall, the alert buffer. */
    private static final long FIREWORK_GRACE_MS = 2500L;
    private static final double CRUISE_SPEED = 0.3;
    private static final int CRUISE_TICKS = 10;
    private static final int STALL_TICKS = 8;
    private static final double ELYTRA_ALERT_BUFFER = 4.0;
    /** Fly alerts: the buffer, or the run of flagged moves (each within the window of the last), that alerts. */
    private static final double FLAG_BUFFER = 3.0;
    private static final int FLAG_RUN = 3;
    private static final long FLAG_RUN_MS = 1000L;
    /**
     * Half the width of the player's box, used to build the footprint that every block scan
     * covers.
     */
    private static final double HALF_WIDTH = 0.3;
    /**
     * Matched as substrings of material names, so any material whose name contains one of these
     * parts counts.
     */
    private static final String[] STUCK_BLOCKS = {"COBWEB", "SWEET_BERRY_BUSH", "POWDER_SNOW"};
    /**
     * Blocks whose contact changes vertical motion; touching one suspends every check below for
     * 200 ticks.
     */
    private static final String[] CONTACT_BLOCKS = {"HONEY_BLOCK", "SLIME_BLOCK", "COBWEB", "POWDER_SNOW", "SCAFFOLDING",
        "BUBBLE_COLUMN", "LADDER", "VINE"};
    /**
     * Blocks looked for in a box one block wider on every side, since they can throw the player
     * from a distance.
     */
    private static final String[] LAUNCH_BLOCKS = {"SLIME_BLOCK", "BUBBLE_COLUMN", "PISTON", "HONEY_BLOCK"};

    /**
     * Legacy fly heuristics. Each early return is an exemption that usually decays the buffers and
     * clears the tracked streaks, so stale evidence cannot carry over the exempt phase. Otherwise
     * the layers run in order: hover hardening, climb cooldown, glide and hover patterns, the
     * ballistic integrator, simulation airwalk, and the candidate residual search.
     */
    private void checkLegacyFlight(PredictionContext ctx) {
        // Both the player data and the plugin are needed for buffers and alerts; without them
        // nothing is touched.
        if (data == null || plugin() == null) return;
        Player player = player();
        if (player == null || !player.isOnline()) return;
        // Creative and spectator modes decay the Fly buffer rather than just returning, so a
        // switch back to survival starts from low evidence.
        if (PlayerStates.isCreativeOrSpectator(player)) {
            data.decrementBuffer("Fly", 0.8);
            return;
        }
        if (PlayerStates.inVehicle(player)) {
            data.decrementBuffer("Fly", 0.8);
            return;
        }
        
        // Elytra flight is handled separately
        if (player.isGliding()) {
            checkElytraFlight(ctx);
            return;
        }
        
        // Riptide, flight and allowed flight are legal sources of lift.
        if (player.isRiptiding() || player.isFlying() || player.getAllowFlight()) {
            data.decrementBuffer("Fly", 0.8);
            return;
        }
        // Swimming and riding also drain GlideHack, since those moves can look like slow falls.
        if (player.isSwimming() || player.isInsideVehicle()) {
            data.decrementBuffer("Fly", 0.6);
            data.decrementBuffer("GlideHack", 0.8);
            return;
        }
        
        // Potion effects (levitation, or a recent levitation-like lift)
        boolean potionVert = isLevitating(player);
        if (!potionVert && ctx != null) {
            double dySig = ctx.clientDy();
            // Matches the gentle rise of levitation, for example dy 0.10 and horizontal 0.30 after
            // 10 air ticks with no jump, within 8 seconds of the last levitation effect. A jump is
            // excluded by the jump-tick test.
            if (dySig > 0.04 && dySig < 0.28 && Math.hypot(ctx.clientDx(), ctx.clientDz()) < 0.45
                && data.getAirTicks() >= 8 && data.getJumpTicks() <= 0
                && data.getLastLevitationEffectTime() > 0
                && (System.currentTimeMillis() - data.getLastLevitationEffectTime()) < 8000L) {
                potionVert = true;
            }
        }
        // Levitation invalidates every tracked fall and hover history, so all of it is cleared and
        // both buffers drop hard.
        if (potionVert) {
            airControlStreak = 0;
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            clampedFallStreak = 0;
            flatHoverStreak = 0;
            stableHoverStreak = 0;
            lastHorizontalSpeed = Double.NaN;
            simHoverStreak = 0;
            lastVerticalSpeed = Double.NaN;
            data.decrementBuffer("Fly", 2.0);
            data.decrementBuffer("GlideHack", 2.0);
            return;
        }
        
        // In liquid
        if (player.isInWater() || isInLiquid(player)) {
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.5);
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            clampedFallStreak = 0;
            flatHoverStreak = 0;
            stableHoverStreak = 0;
            lastHorizontalSpeed = Double.NaN;
            simHoverStreak = 0;
            airControlStreak = 0;
            lastVerticalSpeed = Double.NaN;
            return;
        }

        // Detect blocks inside the player hitbox
        boolean insideWebBox = isInsideMaterial(player, data);
        if (insideWebBox) {
            lastInsideWebTick = data.getTickCount();
        }
        // With the -9999 start, a player never caught in a web gets a large positive gap here,
        // outside every window.
        int ticksSinceInsideWeb = data.getTickCount() - lastInsideWebTick;
        // The web phase lasts 200 ticks after the last contact, since the slowed motion can
        // persist.
        boolean webAir = insideWebBox || (ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 200);
        // From 200 to 250 ticks the web phase extends only while the move stays nearly still: at
        // most 0.08 vertical and 0.15 horizontal.
        if (!webAir && ctx != null && ticksSinceInsideWeb >= 0 && ticksSinceInsideWeb <= 250) {
            double dyW = ctx.clientDy();
            double dhW = Math.hypot(ctx.clientDx(), ctx.clientDz());
            if (Math.abs(dyW) <= 0.08 && dhW <= 0.15) webAir = true;
        }
        // Web motion breaks the hover and ballistic models, so their state is dropped.
        if (webAir) {
            // Inside or recently inside a web: slowed air movement
            airControlStreak = 0;
            stableHoverStreak = 0;
            lastHorizontalSpeed = Double.NaN;
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.2);
        }

        // Maintain explicit hover hardening for generic flight checks.
        if (ctx != null && !webAir && !player.isGliding() && !player.isFlying() && !PlayerStates.inVehicle(player)) {
            double eDy = ctx.clientDy();
            double eDh = Math.hypot(ctx.clientDx(), ctx.clientDz());
            int air = data.getAirTicks();
            boolean solidBelow = false;
            // Support is probed 0.2 below the feet, then at 1.05 below. The lower block counts
            // only if the feet stand less than 1.15 above its base: feet at 65.10 over a block at
            // 64 gives 1.10, which counts.
            try {
                Location loc = player.getLocation();
                Block below = loc.clone().subtract(0, 0.2, 0).getBlock();
                solidBelow = below.getType().isSolid();
                if (!solidBelow) {
                    below = loc.clone().subtract(0, 1.05, 0).getBlock();
                    solidBelow = below.getType().isSolid() && (loc.getY() - below.getY() < 1.15);
                }
            } catch (Throwable ignored) {}
            // Air ticks 1 to 14 cover the body of a normal jump, which stable hover must not
            // count.
            boolean jumpArc = air > 0 && air <= 14;
            // Special surfaces count as support so vertical movement there
            // does not look like impossible hover.
            boolean onSoul = isNearSpecialBlock(player);
            if (onSoul) solidBelow = true;
            // Nearby edge or short support counts as ground.
            boolean edgeOrShortSupport = isNearBlock(player) || hasGroundNearby(player) || isNearSolidGround(player);
            if (edgeOrShortSupport) solidBelow = true;
            try {
                // The predicted after-state and the server's ground flag each count as support on
                // their own.
                if (!solidBelow && ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround) {
                    solidBelow = true;
                }
                if (!solidBelow && data.isServerOnGround()) {
                    solidBelow = true;
                }
                // A client on-ground flag next to a boat counts as support.
                if (!solidBelow && data.isClientOnGround() && BoatProximity.isNearBoat(player, data)) {
                    solidBelow = true;
                }
            } catch (Throwable ignored) {}
            // Climbing is detected three ways: the server flag, the block resolver at the feet and
            // half a block up, and a name match on both blocks.
            boolean climbingNow = player.isClimbing();
            if (!climbingNow) {
                try {
                    Location pl = player.getLocation();
                    if (pl != null && data.getWorldCache() != null) {
                        BlockResolver.BlockClass climb = BlockResolver.resolve(data.getWorldCache(), pl, true);
                        if (climb != BlockResolver.BlockClass.NONE) {
                            climbingNow = true;
                        } else {
                            climb = BlockResolver.resolve(data.getWorldCache(), pl.clone().add(0.0, 0.5, 0.0), true);
                            climbingNow = climb != BlockResolver.BlockClass.NONE;
                        }
                    }
                    if (!climbingNow && pl != null) {
                        String bn = pl.getBlock().getType().name();
                        String bn2 = pl.clone().add(0.0, 0.5, 0.0).getBlock().getType().name();
                        climbingNow = bn.contains("LADDER") || bn.contains("VINE") || bn.contains("SCAFFOLDING")
                            || bn.contains("TWISTING") || bn.contains("WEEPING")
                            || bn2.contains("LADDER") || bn2.contains("VINE") || bn2.contains("SCAFFOLDING");
                    }
                } catch (Throwable ignored) {}
            }
            if (!climbingNow) {
                // A slow rise with little sideways motion (dy 0.05 to 0.20, horizontal at most
                // 0.12) is typical of ladders. In that case 18 blocks are scanned: the 3 by 3
                // columns at feet and head height.
                boolean ladderSpeed = eDy > 0.05 && eDy < 0.20 && eDh <= 0.12;
                if (ladderSpeed) {
                    try {
                        Location pl = player.getLocation();
                        for (int ox = -1; ox <= 1 && !climbingNow; ox++) {
                            for (int oy = 0; oy <= 1 && !climbingNow; oy++) {
                                for (int oz = -1; oz <= 1 && !climbingNow; oz++) {
                                    String n = pl.clone().add(ox, oy, oz).getBlock().getType().name();
                                    if (n.contains("LADDER") || n.contains("VINE") || n.contains("SCAFFOLDING")
                                        || n.contains("TWISTING") || n.contains("WEEPING")) {
                                        climbingNow = true;
                                    }
                                }
                            }
                        }
                    } catch (Throwable ignored) {}
                }
            }
            // Climbing starts a 24-tick RecentClimb cooldown, which later keeps deepAir false and
            // triggers the cooldown branch further down.
            if (climbingNow) {
                airControlStreak = 0;
                stableHoverStreak = 0;
                lastHorizontalSpeed = Double.NaN;
                data.setBuffer("RecentClimb", 24.0);
                data.decrementBuffer("Fly", 2.0);
                data.decrementBuffer("GlideHack", 2.0);
            }
            // Lag, unstable connections, teleports within 1200 and the first 8 seconds after join
            // all mark the sample as unreliable.
            boolean laggyAir = data.isLagSpiking()
                || data.isConnectionUnstable()
                || data.isTeleportSettling()
                || data.isTeleportExempt()
                || data.getTimeSinceTeleport() < 1200L
                || (data.getJoinTime() > 0L && (System.currentTimeMillis() - data.getJoinTime()) < 8000L);
            double tpsNow = 20.0;
            try {
                if (plugin() != null && plugin().getTpsMonitor() != null) {
                    tpsNow = plugin().getTpsMonitor().getCurrentTPS();
                }
            } catch (Throwable ignored) {}
            // Server TPS under 18.5, ping over 280 or ping variance over 80 also count as lag.
            if (tpsNow < 18.5 || data.getPing() > 280 || data.getPingVariance() > 80.0) laggyAir = true;
            boolean potionLift = false;
            // If the typed lookups miss, the effect names are also searched for levitation or slow
            // falling.
            try {
                potionLift = player.hasPotionEffect(PotionEffectType.LEVITATION)
                    || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
                if (!potionLift) {
                    for (PotionEffect pe : player.getActivePotionEffects()) {
                        if (pe == null || pe.getType() == null) continue;
                        String tn = pe.getType().getName();
                        if (tn == null) continue;
                        String u = tn.toUpperCase(Locale.ROOT);
                        if (u.contains("LEVITATION") || u.contains("SLOW_FALL")) {
                            potionLift = true;
                            break;
                        }
                    }
                }
            } catch (Throwable ignored) {}
            // Deep air needs at least 8 air ticks, no support of any kind, no potion lift, no
            // climb cooldown and no lag.
            boolean deepAir = !solidBelow && air >= 8 && !onSoul && !climbingNow && !edgeOrShortSupport && !potionLift
                && data.getBuffer("RecentClimb") <= 0.0 && !laggyAir;
            // Sparse support or potion lift: decay instead of hover / horizontal-fly classification.
            if (edgeOrShortSupport || potionLift) {
                airControlStreak = 0;
                data.decrementBuffer("Fly", 0.9);
                data.decrementBuffer("GlideHack", 0.9);
            }
            if (deepAir) {
                // A stationary airborne sample is not proof by itself, so near-zero motion
                // decays the hover evidence instead of accumulating it.
                boolean microIdle = Math.abs(eDy) <= 0.020 && eDh < 0.12;
                if (microIdle) {
                    airControlStreak = Math.max(0, airControlStreak - 2);
                    data.decrementBuffer("Fly", 0.55);
                    data.decrementBuffer("GlideHack", 0.55);
                }
                // holdAltitude is level flight at speed. softLift is a gentle rise after 12 or
                // more air ticks that is neither in a jump nor in one of its first 14 ticks.
                boolean holdAltitude = Math.abs(eDy) <= 0.06 && eDh >= 0.12;
                boolean softLift = eDy > 0.0 && eDy <= 0.35 && air >= 12 && eDh >= 0.08
                    && (data.getJumpTicks() <= 0 || data.getJumpTicks() > 14);
                // The weight grows with time aloft and flatness: a hold with dy 0.01, horizontal
                // 0.20 and 30 air ticks adds 0.85 + 0.25 + 0.25 = 1.35 to Fly and 1.08 to
                // GlideHack.
                if (!microIdle && (holdAltitude || softLift)) {
                    airControlStreak++;
                    double add = holdAltitude ? 0.85 : 0.65;
                    if (air >= 30) add += 0.25;
                    if (Math.abs(eDy) <= 0.015 && eDh >= 0.18) add += 0.25;
                    data.incrementBuffer("Fly", add);
                    data.incrementBuffer("GlideHack", add * 0.80);
                    // An alert needs 12 or more moves in the streak, 24 air ticks and horizontal
                    // 0.14 or more. It also needs either buffer at 7 or a streak of 18.
                    if (airControlStreak >= 12 && air >= 24 && eDh >= 0.14
                        && (data.getBuffer("Fly") >= 7.0 || data.getBuffer("GlideHack") >= 7.0
                            || airControlStreak >= 18)) {
                        plugin().sendAlert(player, "Fly",
                            String.format("air-control (y=%.3f h=%.3f air=%d streak=%d) [lb-hover]",
                                eDy, eDh, air, airControlStreak), null);
                        data.setBuffer("Fly", 0.8);
                        data.setBuffer("GlideHack", 0.8);
                        // After an alert the streak keeps part of its run, with a floor of 2: 18
                        // drops to 14 and 5 drops to 2. A continued hover therefore re-alerts
                        // sooner.
                        airControlStreak = Math.max(2, airControlStreak - 4);
                    }
                } else if (eDy < -0.20) {
                    airControlStreak = Math.max(0, airControlStreak - 3);
                    data.decrementBuffer("Fly", 0.45);
                } else {
                    airControlStreak = Math.max(0, airControlStreak - 2);
                }
            } else if (laggyAir) {
                airControlStreak = Math.max(0, airControlStreak - 3);
                data.decrementBuffer("Fly", 0.5);
                data.decrementBuffer("GlideHack", 0.5);
            } else {
                airControlStreak = 0;
            }
            // Strict active-hover hardening:
            // - require sustained airborne mid-air state
            // - require near-zero vertical motion for several ticks
            // - require stable horizontal speed (classic hover fly signature)
            boolean airborneHover = !solidBelow && air >= 8 && !jumpArc && !onSoul && !potionLift;
            // A matching speed within 0.06 of the last sample builds stableHoverStreak. A mismatch
            // restarts it at 1 instead of 0, because the current sample still counts.
            if (airborneHover && Math.abs(eDy) <= 0.035 && eDh >= 0.08 && eDh <= 0.55) {
                if (!Double.isNaN(lastHorizontalSpeed) && Math.abs(eDh - lastHorizontalSpeed) <= 0.06) {
                    stableHoverStreak++;
                } else {
                    stableHoverStreak = 1;
                }
                lastHorizontalSpeed = eDh;
                // Three matching moves add 1.8 each. An alert comes at a buffer of 3, or on a
                // fifth move even with lower buffers.
                if (stableHoverStreak >= 3) {
                    data.incrementBuffer("Fly", 1.8);
                    data.incrementBuffer("GlideHack", 1.8);
                    if (data.getBuffer("Fly") >= 3.0 || data.getBuffer("GlideHack") >= 3.0 || stableHoverStreak >= 5) {
                        plugin().sendAlert(player, "Fly", String.format("stable-hover (y=%.3f h=%.3f air=%d streak=%d)", eDy, eDh, air, stableHoverStreak), null);
                        data.setBuffer("Fly", 0.7);
                        data.setBuffer("GlideHack", 0.7);
                        stableHoverStreak = 0;
                    }
                }
            } else if (jumpArc || Math.abs(eDy) > 0.12 || solidBelow) {
                stableHoverStreak = 0;
                lastHorizontalSpeed = Double.NaN;
            }
        }

        // Repeats the climbable lookup for every player, since the hover block above is skipped in
        // webs and without a prediction context.
        boolean onClimbableNow = player.isClimbing();
        if (!onClimbableNow) {
            try {
                Location pl = player.getLocation();
                if (pl != null && data.getWorldCache() != null) {
                    BlockResolver.BlockClass climb = BlockResolver.resolve(data.getWorldCache(), pl, true);
                    if (climb != BlockResolver.BlockClass.NONE) {
                        onClimbableNow = true;
                    } else {
                        Location pl2 = pl.clone().add(0.0, 0.5, 0.0);
                        climb = BlockResolver.resolve(data.getWorldCache(), pl2, true);
                        onClimbableNow = climb != BlockResolver.BlockClass.NONE;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // On a climbable the climb cooldown is set to 18 and all tracked fall state is cleared, so
        // nothing below runs this move.
        if (onClimbableNow) {
            data.setBuffer("RecentClimb", 18.0);
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.2);
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            clampedFallStreak = 0;
            flatHoverStreak = 0;
            stableHoverStreak = 0;
            lastHorizontalSpeed = Double.NaN;
            simHoverStreak = 0;
            lastVerticalSpeed = Double.NaN;
            return;
        }

        // Cool down climb exemption only after real climb coverage has stopped again.
        if (data.getBuffer("RecentClimb") > 0.0) {
            // The cooldown drops one per move. While it lasts, any move that is not rising faster
            // than 0.08 ends the check here.
            data.setBuffer("RecentClimb", Math.max(0.0, data.getBuffer("RecentClimb") - 1.0));
            double rdy = ctx != null ? ctx.clientDy() : 0.0;
            if (rdy <= 0.08) {
                data.decrementBuffer("Fly", 1.0);
                data.decrementBuffer("GlideHack", 1.0);
                ballisticVelY = Double.NaN;
                ballisticDrift = 0.0;
                clampedFallStreak = 0;
                flatHoverStreak = 0;
                lastVerticalSpeed = Double.NaN;
                return;
            }
        }
        // Levitation and slow falling are tested again, because the potionVert exit above may not
        // have fired.
        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
            || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)) {
            data.decrementBuffer("Fly", 0.6);
            return;
        }
        
        // Lag awareness - freeze on lag spikes
        if (data.isLagSpiking()) {
            data.decrementBuffer("Fly", 0.5);
            return;
        }
        
        // Velocity exemption - freeze right after server-sent velocity
        if (data.isVelocityExempt() && data.getTicksSinceVelocity() < 4) return;
        // The 500 passed here is the grace window handed to the data's own grace test.
        if (data.isInGracePeriod(500L)) {
            data.decrementBuffer("Fly", 0.4);
            return;
        }
        
        // Remaining exemption checks
        if (data.getTimeSinceTeleport() < 60) return; // Short teleport grace
        if (data.getTicksSinceVelocity() < 2) {
            data.decrementBuffer("Fly", 0.4);
            return;
        }
        // Touch and near-launch checks both count as contact and end the check after clearing the
        // fall state.
        if (isTouchingMaterial(player, data) || scanNearbyBlocks(player, data)) {
            // lastMaterialContactTick shares the 200-tick window below with the web timer, so material contact
            // suppresses the checks for that long.
            lastMaterialContactTick = data.getTickCount();
            data.decrementBuffer("Fly", 1.0);
            data.decrementBuffer("GlideHack", 1.0);
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            clampedFallStreak = 0;
            flatHoverStreak = 0;
            return;
        }

        // lastMaterialContactTick starts at -9999, so a player who has never touched such material gets a large
        // positive gap here.
        int ticksSinceWeb = data.getTickCount() - lastMaterialContactTick;
        // The >= 0 test ignores a tick counter that has moved back behind the stored tick.
        if (ticksSinceWeb >= 0 && ticksSinceWeb < 200) {
            data.decrementBuffer("Fly", 1.2);
            data.decrementBuffer("GlideHack", 1.2);
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            airControlStreak = 0;
            clampedFallStreak = 0;
            flatHoverStreak = 0;
            return;
        }
        
        // TPS awareness - low TPS freezes the checks.
        try {
            // getTPS is read here, while the hover block above reads getCurrentTPS with its own
            // 18.5 bound; under 17 everything below is skipped.
            if (plugin().getTpsMonitor() != null && plugin().getTpsMonitor().getTPS() < 17.0) {
                data.decrementBuffer("Fly", 0.6);
                data.decrementBuffer("GlideHack", 0.6);
                ballisticVelY = Double.NaN;
                ballisticDrift = 0.0;
                clampedFallStreak = 0;
                flatHoverStreak = 0;
                lastVerticalSpeed = Double.NaN;
                return;
            }
        } catch (Throwable ignored) {}

        // Decide feature exemptions up-front while we still have good context
        try {
            long now = System.currentTimeMillis();
            // Slime bounces and wind charges launch the player; stay quiet while they are active.
            boolean impulse = (data.getTickCount() - data.getLastSlimeBounceTick()) < 60L
                || data.isWindChargeExempt()
                || (data.getTickCount() - data.getLastWindChargeTick()) < 60;
            if (impulse) {
                ballisticVelY = Double.NaN;
                ballisticDrift = 0.0;
                clampedFallStreak = 0;
                flatHoverStreak = 0;
                lastVerticalSpeed = Double.NaN;
                data.decrementBuffer("Fly", 0.4);
                data.decrementBuffer("GlideHack", 0.4);
                return;
            }
            // A block placed in the last 400 ms only reseeds the integrator; the rest of the check
            // still runs.
            if (now - data.getLastBlockPlace() < 400L) {
                // Suppress ballistic integrator for a short while after a block placement
                ballisticVelY = Double.NaN;
                ballisticDrift = 0.0;
            }
        } catch (Throwable ignored) {}

        // Firework boosts and recent damage with real velocity freeze the glide signals.
        try {
            // Two firework timers are kept, one 5 seconds long and the other 4.5 seconds; either
            // one suspends the check.
            long nowMs = System.currentTimeMillis();
            boolean boosted = nowMs - data.getLastFireworkBoost() < 5000L
                || nowMs - data.getLastRealFireworkBoost() < 4500L;
            if (boosted) {
                ballisticVelY = Double.NaN;
                ballisticDrift = 0.0;
                clampedFallStreak = 0;
                flatHoverStreak = 0;
                lastVerticalSpeed = Double.NaN;
                data.decrementBuffer("Fly", 0.5);
                data.decrementBuffer("GlideHack", 0.5);
                return;
            }
            // Damage counts only within 1.5 seconds, under 40 air ticks and with real velocity
            // received in the same span.
            boolean recentDamage = data.getLastDamageTime() > 0L
                && nowMs - data.getLastDamageTime() < 1500L
                && data.getAirTicks() < 40
                && data.hasRealVelocityWithin(1500L);
            if (recentDamage) {
                ballisticVelY = Double.NaN;
                ballisticDrift = 0.0;
                clampedFallStreak = 0;
                flatHoverStreak = 0;
                lastVerticalSpeed = Double.NaN;
                data.decrementBuffer("Fly", 0.5);
                data.decrementBuffer("GlideHack", 0.5);
                return;
            }
        } catch (Throwable ignored) {}

        // For 2.5 seconds after an elytra landing, the ballistic layer is skipped and the later
        // tolerances widen.
        boolean elytraTransition = false;
        try {
            long nowMs = System.currentTimeMillis();
            long landingAge = data.getElytraLandingTime() > 0L
                ? (nowMs - data.getElytraLandingTime())
                : Long.MAX_VALUE;
            elytraTransition = landingAge < 2500L && !player.isGliding();
        } catch (Throwable ignored) {}
        // getPacketGap also records this packet's time, so it must be called exactly once per
        // move.
        double spanTicks = getPacketGap(ctx);
        // Only keep estimating when the packet gap is within a normal tick span.
        if (spanTicks < 0.0 || spanTicks > 1.5) {
            data.decrementBuffer("Fly", 0.4);
            return;
        }

        // Glide/hover layer
        if (ctx != null
            && !player.isGliding()
            && !player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
            && !player.hasPotionEffect(PotionEffectType.LEVITATION)
            && !player.isInWater()
            && !isInLiquid(player)
            && player.getLocation().getBlock().getType() != Material.LAVA
            && player.getEyeLocation().getBlock().getType() != Material.LAVA) {
            // Any of the three ground reports counts here. It keeps the elytra test from firing
            // and lets a level, fast move enter the pattern block.
            boolean clientGround =
                (ctx.afterRef() != null && ctx.afterRef().onGround)
                    || data.isClientOnGround()
                    || data.isServerOnGround();
            // Firm ground needs the server's ground flag and no air ticks, unless edge or named
            // support below sets it.
            boolean firmGround = data.isServerOnGround() && data.getAirTicks() <= 0;
            // Special surfaces and local edge support count as ground.
            boolean onSoulSurface = isNearSpecialBlock(player);
            boolean partialSupport = isNearBlock(player) || hasGroundNearby(player);
            if (onSoulSurface || partialSupport) {
                firmGround = true;
                flatHoverStreak = 0;
                stableHoverStreak = 0;
                hoverGlideStreak = 0;
                groundlessTicks = 0;
                data.decrementBuffer("Fly", 0.8);
                data.decrementBuffer("GlideHack", 0.9);
            }
            // Only the predicted after-state or the server flag clears the local groundless
            // counter.
            boolean verifiedGround = (ctx.afterRef() != null && ctx.afterRef().onGround) || data.isServerOnGround();
            if (verifiedGround || firmGround) {
                groundlessTicks = 0;
                hoverGlideStreak = 0;
            } else if (groundlessTicks < 100_000) {
                groundlessTicks++;
            }
            double gDy = ctx.clientDy();
            double gDh = Math.hypot(ctx.clientDx(), ctx.clientDz());
            // Air ticks, bounded by the locally counted groundless ticks
            int gAir = Math.max(Math.min(data.getAirTicks(), groundlessTicks), 1);
            // The pattern block runs after 3 air moves, or earlier for a level move at speed 0.15
            // or more without any ground report.
            if (!firmGround && !onSoulSurface && (gAir >= 3 || (!clientGround && Math.abs(gDy) <= 0.03 && gDh >= 0.15))) {
                // Flat hover allows any horizontal speed up to 0.75 and needs two consecutive
                // matches.
                boolean flatHoverCandidate = gAir >= 4
                    && Math.abs(gDy) <= 0.04
                    && gDh >= 0.0
                    && gDh < 0.75;
                    flatHoverStreak = flatHoverCandidate ? (flatHoverStreak + 1) : 0;
                    boolean flatHover = flatHoverStreak >= 2;

                // Stable hover asks for the horizontal speed to hold within 0.035 of the last
                // move. It uses the same streak and last-speed fields as the hover hardening
                // above, which may already have updated them in this call.
                boolean stableHoverCandidate = gAir >= 8
                    && Math.abs(gDy) <= 0.035
                    && gDh >= 0.05
                    && gDh <= 0.55;
                if (stableHoverCandidate) {
                    if (!Double.isNaN(lastHorizontalSpeed) && Math.abs(gDh - lastHorizontalSpeed) <= 0.035) {
                        stableHoverStreak++;
                    } else if (Double.isNaN(lastHorizontalSpeed)) {
                        stableHoverStreak = 1;
                    } else {
                        stableHoverStreak = 1;
                    }
                    lastHorizontalSpeed = gDh;
                } else {
                    stableHoverStreak = 0;
                    lastHorizontalSpeed = Double.NaN;
                }
                boolean stableHover = stableHoverStreak >= 3;
                // Bhop trick: speedy forward hop-glide that is not a true hover.
                boolean bhopLike = !flatHover && !stableHover && gDh >= 0.18 && gAir <= 18 && gDy < -0.18;
                // slowFall accepts dy from -0.02 to -0.32 after 8 air ticks. verySlowFall is
                // narrower (down to -0.18, horizontal under 0.18) but starts at 6 air ticks.
                boolean slowFall = !bhopLike && gAir >= 8 && gDy < -0.02 && gDy > -0.32 && gDh < 0.22;
                boolean verySlowFall = !bhopLike && gAir >= 6 && gDy < -0.02 && gDy > -0.18 && gDh < 0.18;
                // The gAir clause is false whenever hoverGlideCandidate's gAir >= 28 holds, so in
                // that case only the jump ticks can block it.
                boolean jumpOrRecentArc = (gAir > 0 && gAir <= 24) || (data.getJumpTicks() > 0 && data.getJumpTicks() <= 24);
                // Gravity raises fall speed each tick. A dy that fell more than 0.018 below the
                // previous one is accelerating and is not a held glide.
                boolean gravityAccelerating = !Double.isNaN(lastVerticalSpeed) && gDy < lastVerticalSpeed - 0.018;
                // A glide held at a fixed sink of 0.05 to 0.105 per tick, after 28 or more air
                // ticks and away from any jump.
                boolean hoverGlideCandidate = !jumpOrRecentArc
                    && !gravityAccelerating
                    && !bhopLike
                    && !verifiedGround
                    && gDy <= -0.05
                    && gDy >= -0.105
                    && gDh >= 0.04
                    && gDh < 0.55
                    && gAir >= 28;
                if (hoverGlideCandidate) {
                    // The streak grows while dy stays within 0.022 of the last move; any other
                    // candidate restarts it at 1.
                    if (!Double.isNaN(lastVerticalSpeed) && Math.abs(gDy - lastVerticalSpeed) <= 0.022) {
                        hoverGlideStreak++;
                    } else if (Double.isNaN(lastVerticalSpeed)) {
                        hoverGlideStreak = 1;
                    } else {
                        hoverGlideStreak = 1;
                    }
                } else {
                    hoverGlideStreak = 0;
                }
                // Six held moves in a row make a glide hover.
                boolean hoverGlide = hoverGlideStreak >= 6;
                // Clamped or alternating slow-fall pattern detection
                boolean vulcanDyWindow = gDy <= -0.09 && gDy >= -0.165;
                // Early ticks of a real jump are left out of the clamp tests.
                boolean jumpArcFall = gAir > 0 && gAir <= 16 && data.getJumpTicks() > 0 && data.getJumpTicks() < 18;
                boolean clampRange = !jumpArcFall && gAir >= 6 && gDy <= -0.03 && gDy > -0.30 && gDh >= 0.02 && gDh <= 0.75;
                boolean clampFlat = false;
                boolean vulcanAlt = false;
                // The clamp test also requires a gap of at most 1.35 ticks, since a longer gap
                // stretches dy.
                if (clampRange && spanTicks <= 1.35) {
                    if (!Double.isNaN(lastVerticalSpeed)) {
                        double dDiff = Math.abs(gDy - lastVerticalSpeed);
                        // clampedFallStreak counts consecutive clamped-fall samples. A non-matching sample
                        // lowers it by one, not to zero, so a single noisy packet does not erase
                        // the pattern.
                        if (dDiff <= 0.028 && vulcanDyWindow) {
                            clampedFallStreak++;
                        } else if (vulcanDyWindow && (
                                (Math.abs(lastVerticalSpeed - (-0.100)) <= 0.020 && Math.abs(gDy - (-0.155)) <= 0.025)
                                || (Math.abs(lastVerticalSpeed - (-0.155)) <= 0.025 && Math.abs(gDy - (-0.100)) <= 0.020)
                        )) {
                            // Alternating fall heuristic
                            clampedFallStreak++;
                            vulcanAlt = true;
                        } else {
                            clampedFallStreak = Math.max(0, clampedFallStreak - 1);
                        }
                    } else if (vulcanDyWindow) {
                        clampedFallStreak = 1;
                    } else {
                        clampedFallStreak = 0;
                    }
                    // Four clamped moves make a clamp-flat pattern.
                    clampFlat = clampedFallStreak >= 4;
                } else if (jumpArcFall) {
                    clampedFallStreak = 0;
                } else {
                    clampedFallStreak = Math.max(0, clampedFallStreak - 1);
                }
                // Updated only after every comparison above has used the previous value.
                lastVerticalSpeed = gDy;
                // Pattern hover needs four clamped moves, or three when the latest match was an
                // alternation.
                boolean vulcanHover = !jumpArcFall && gAir >= 8 && vulcanDyWindow && gDh >= 0.02 && gDh <= 0.55 && (clampedFallStreak >= 4 || (vulcanAlt && clampedFallStreak >= 3));
                // Horizontal speed above 0.92 blocks/tick in air without elytra is not vanilla movement.
                boolean blatantHorizontalFly = gDh > 0.92 && gAir >= 6;
                // The chestplate slot is read so that a player wearing an elytra and falling off
                // the ground is not flagged for speed.
                boolean wearingElytra = false;
                try {
                    ItemStack chest = player.getInventory().getChestplate();
                    wearingElytra = chest != null && chest.getType() == Material.ELYTRA;
                } catch (Throwable ignored2) {}
                boolean likelyElytraFlight = wearingElytra && !clientGround && gAir >= 8 && gDy < 0.15;
                long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();
                // Recent damage with velocity, a block placed within 500 ms or velocity exemption
                // all excuse the horizontal test.
                boolean recentVelOrPlace = data.wasRecentlyDamagedWithVelocity()
                    || sincePlaceFly < 500L
                    || data.isVelocityExempt();
                // Each blatant move adds 1.6, so two in a row pass 3.0 from an empty buffer and
                // alert. The alert returns at once, skipping the ballistic and residual layers.
                if (blatantHorizontalFly && !likelyElytraFlight && !recentVelOrPlace
                    && !partialSupport
                    && Math.abs(gDy) < 0.55) {
                    data.incrementBuffer("Fly", 1.6);
                    if (data.getBuffer("Fly") >= 3.0) {
                        plugin().sendAlert(player, "Fly",
                            String.format("blatant-horizontal (h=%.3f y=%.3f air=%d)", gDh, gDy, gAir), null);
                        data.setBuffer("Fly", 0.4);
                        clampedFallStreak = 0;
                        return;
                    }
                }

                // SLOW_FLY: ambiguous glide evidence only (never bhop).
                if (flatHover || stableHover || slowFall || verySlowFall || hoverGlide || vulcanHover || clampFlat) {
                    // The weight follows the first pattern found in this order. For example,
                    // stable hover adds 2.6 to GlideHack and 1.82 to Fly.
                    double add = stableHover ? 2.6 : flatHover ? 2.2 : vulcanHover ? 1.15 : hoverGlide ? 1.05 : verySlowFall ? 1.0 : clampFlat ? 1.15 : 0.9;
                    data.incrementBuffer("GlideHack", add);
                    data.incrementBuffer("Fly", add * 0.7);

                    // Strong patterns need little evidence: stable hover alerts at 2.8 on
                    // GlideHack, while a bare slow fall needs 8.0.
                    double need = stableHover ? 2.8 : flatHover ? 3.2 : vulcanHover ? 6.0 : hoverGlide ? 8.0 : verySlowFall ? 7.0 : clampFlat ? 6.5 : 8.0;
                    if (data.getBuffer("GlideHack") >= need || data.getBuffer("Fly") >= (stableHover ? 2.5 : 4.0)) {
                        // The tag picks its own order, with glide hover ahead of pattern hover, so
                        // it may name a different pattern than the one that set the weight.
                        String tag = stableHover ? "stable-hover" : flatHover ? "flat-hover" : hoverGlide ? "glide-hover" : (vulcanHover ? "pattern-hover" : (verySlowFall ? "slow-fall" : (clampFlat ? "glide-clamp" : "glide-fall")));
                        plugin().sendAlert(player, "Fly",
                            String.format("%s (y=%.3f h=%.3f air=%d)", tag, gDy, gDh, gAir), null);
                        data.setBuffer("GlideHack", 0.35);
                        // Fly keeps 30 percent of its value, with a floor of 0.35: 5.0 becomes
                        // 1.5.
                        data.setBuffer("Fly", Math.max(0.35, data.getBuffer("Fly") * 0.3));
                        clampedFallStreak = 0;
                        flatHoverStreak = 0;
                        stableHoverStreak = 0;
                        hoverGlideStreak = 0;
                    }
                } else if (gDy < -0.35 || bhopLike) {
                    data.decrementBuffer("GlideHack", 0.85);
                } else {
                    data.decrementBuffer("GlideHack", 0.40);
                }
            } else {
                clampedFallStreak = 0;
                flatHoverStreak = 0;
                stableHoverStreak = 0;
                hoverGlideStreak = 0;
                lastHorizontalSpeed = Double.NaN;
                lastVerticalSpeed = Double.NaN;
            }
        } else {
            clampedFallStreak = 0;
            flatHoverStreak = 0;
            stableHoverStreak = 0;
            hoverGlideStreak = 0;
            groundlessTicks = 0;
            lastHorizontalSpeed = Double.NaN;
            simHoverStreak = 0;
            lastVerticalSpeed = Double.NaN;
        }

        // Adjacent support: decay Fly hard to avoid alerts on ramps and edges.
        if (isNearBlock(player)) {
            data.decrementBuffer("Fly", 0.7);
            return;
        }

        // Ballistic/terminal-velocity style detection when out of deep air after jumps/explosions.
        // Only integrate when the player has no ground within 0.55 block below.
        int tickNow = data.getTickCount();
        boolean nearSupport;
        if (tickNow == lastCheckedTick) {
            nearSupport = lastNearSupport;
        } else {
            nearSupport = hasGroundBelow(player, 0.55);
            lastCheckedTick = tickNow;
            lastNearSupport = nearSupport;
        }
        int air = data.getAirTicks();
        // Feeds the data's air-phase tracker with this tick's air count and whether the player
        // stands or has support within 0.55 below.
        data.noteAirPhase(air, player.isOnGround() || nearSupport, tickNow);
        boolean clientGroundNow = ctx != null && ctx.afterRef() != null && ctx.afterRef().onGround;
        int jumpTicksNow = 0;
        try { jumpTicksNow = data.getJumpTicks(); } catch (Throwable ignored) {}
        // A jump arc allows up to 28 air and jump ticks here, more than the glide layer allows.
        boolean jumpArcBallistic = air > 0 && air <= 28 && jumpTicksNow > 0 && jumpTicksNow < 28;
        double serverFall = 0.0;
        // Uses the larger of the server's and the player's fall distance, so a reset on either
        // side does not shorten it.
        try { serverFall = Math.max(data.getServerFallDistance(), player.getFallDistance()); } catch (Throwable ignored) {}
        // A fall shorter than 4.5 blocks and 36 air ticks is not integrated at all.
        boolean shortFall = serverFall < 4.5 && air < 36;
        boolean slowVerticalSettle = false;
        try {
            if (ctx != null) {
                double dyB = ctx.clientDy();
                double dhB = Math.hypot(ctx.clientDx(), ctx.clientDz());
                slowVerticalSettle = Math.abs(dyB) <= 0.06 && dhB <= 0.12;
            }
        } catch (Throwable ignored) {}

        // Web or contact within the last 120 ticks resets the integrator; && binds before ||, so
        // the two windows are tested separately.
        boolean recentWebPhase = (data.getTickCount() - lastInsideWebTick) >= 0
            && (data.getTickCount() - lastInsideWebTick) <= 120
            || (data.getTickCount() - lastMaterialContactTick) >= 0 && (data.getTickCount() - lastMaterialContactTick) <= 120;
        boolean ballisticResetState = ctx == null
            || clientGroundNow
            || isExempt(player)
            || isLevitating(player)
            || jumpArcBallistic
            || shortFall
            || slowVerticalSettle
            || recentWebPhase;
        if (ballisticResetState) {
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
        }

        // Integration also needs 8 air ticks, no support, no slab or stair, a gap of at most 1.4
        // ticks, and no elytra phase.
        if (!ballisticResetState && !nearSupport && air >= 8 && !data.isOnSlabOrStair() && !(spanTicks > 1.4) && !elytraTransition && !player.isGliding()) {
            double clientDyNow = ctx.clientDy();
            if (Double.isNaN(ballisticVelY)) {
                ballisticVelY = clientDyNow;
                ballisticDrift = 0.0;
            } else {
                // Simple gravity w/ drag: vel' = (vel - 0.08)*0.98
                double predictedVelY = (ballisticVelY - 0.08) * 0.98;
                // Drift when we climb on a falling trajectory beyond prediction
                double drift = clientDyNow - predictedVelY;
                // Convert drift to tick-smoothed amount to avoid inflating from jitter
                drift = drift / Math.max(1.0, spanTicks);
                if (drift > 0.055) { // meaningful climb on a ballistic curve
                    ballisticVelY = predictedVelY; // keep integrator on slope, do not teleport up
                    ballisticDrift += drift;
                    // Since the drift is at least 3.8 here, drift * 1.8 is at least 6.84, and the
                    // step is always the 1.6 cap.
                    if (ballisticDrift >= 3.8) { // sustained climb
                        data.incrementBuffer("Fly", Math.min(1.6, ballisticDrift * 1.8));
                        // Alert only on a deep fall (air>=36 and serverFall>=6)
                        boolean longFall = air > 100 || serverFall >= 12.0;
                        double threshold = longFall ? 3.8 : 4.5; // Lower threshold for long falls
                        boolean deepFall = air >= 36 && serverFall >= 6.0;
                        // The alert also needs at least 36 air ticks and 6 blocks of fall.
                        if (deepFall && data.getBuffer("Fly") >= threshold && !nearSupport && !shortFall) {
                            plugin().sendAlert(player, "Fly", String.format("ballistic-freefall (drift=%.3f air=%d)", ballisticDrift, air), null);
                            data.setBuffer("Fly", 0.45);
                        }
                        // Keep a little memory but partially decay
                        ballisticDrift = Math.max(0.0, ballisticDrift * 0.35);
                    }
                } else {
                    // On ballistic curve: trust physics more, reset slowly
                    ballisticVelY = clientDyNow; // track smoothly to prevent blind spots
                    ballisticDrift = Math.max(0.0, ballisticDrift - 0.22);
                }
            }
        } else {
            // Outside integration the drift fades by 0.4 per move instead of resetting.
            ballisticVelY = Double.NaN;
            ballisticDrift = Math.max(0.0, ballisticDrift - 0.4);
        }

        // The simulation layers run only when the world around the player is known and no
        // unprotected movement domain is active.
        if (ctx != null && ctx.worldKnown() && ctx.unprotectedDomain() == Domain.NONE
            && !elytraTransition && !isNearSpecialBlock(player)) {
            double dy = ctx.clientDy();
            double dh = Math.hypot(ctx.clientDx(), ctx.clientDz());
            double predDy = ctx.predictedDy();
            // Vertical distance between the reported dy and the predicted dy; every branch below
            // tests it.
            double residualV = Math.abs(dy - predDy);
            
            // Simulation-driven airwalk: ground-like packets while the simulation has no support
            boolean packetGround = ctx.input() != null && ctx.input().onGround();
            if (!packetGround) packetGround = data.isClientOnGround();
            boolean predGround = ctx.afterRef() != null && ctx.afterRef().onGround;
            PlayerWorldView world = data.getWorldCache();
            boolean simSupport = false;
            if (world != null && ctx.input() != null) {
                // Check if there's a support block below the reported position
                simSupport = BlockSupport.hasSupportBelow(world, ctx.input().x(), ctx.input().y(), ctx.input().z());
            }
            boolean noSimSupport = !simSupport && !predGround;
            long sincePlaceFly = System.currentTimeMillis() - data.getLastBlockPlace();

            // A ground claim with no simulated support, after 6 air ticks, within 0.28 of level
            // and at least 0.06 off the prediction. Placing a block gives 700 ms of grace.
            if (packetGround && noSimSupport && air >= 6 && Math.abs(dy) <= 0.28 && residualV >= 0.06 && sincePlaceFly >= 700) {
                // Example: horizontal 0.10 and residual 0.12 add 1.25 + 0.35 + 0.45 = 2.05 to Fly
                // and 1.64 to SimAirWalk.
                double add = 1.25;
                if (dh >= 0.08) add += 0.35;
                if (residualV >= 0.1) add += 0.45;

                data.incrementBuffer("Fly", add);
                data.incrementBuffer("SimAirWalk", add * 0.8);
                if (data.getBuffer("Fly") >= 3.5 || data.getBuffer("SimAirWalk") >= 4.0) {
                    plugin().sendAlert(player, "Fly", String.format("sim-airwalk (y=%.3f h=%.3f air=%d resV=%.3f)", dy, dh, air, residualV), null);
                    data.setBuffer("Fly", 0.45);
                    data.setBuffer("SimAirWalk", 0.5);
                }
            } else if (!packetGround && noSimSupport && air >= 14 && dy > -0.12 && dy < 0.06 && residualV >= 0.08 && !(air <= 16 && dy > -0.05 && dy < 0.12)) {
                // Stable horizontal drift with static/low vertical motion in pure air after airborne state settled
                simHoverStreak++;
                // A speed of 0.18 to 0.40 held level, a large residual and a streak of four or
                // more each raise the weight.
                double add = 0.85;
                if (dh >= 0.18 && dh <= 0.40 && Math.abs(dy) <= 0.02) add += 0.55;
                if (residualV >= 0.14) add += 0.35;
                if (simHoverStreak >= 4) add += 0.50;

                data.incrementBuffer("Fly", add);
                // An alert needs five moves in the streak and a Fly buffer of 4; afterwards the
                // buffer restarts from 1.0.
                if (simHoverStreak >= 5 && data.getBuffer("Fly") >= 4.0) {
                    plugin().sendAlert(player, "Fly",
                        String.format("sim-hover (y=%.3f predY=%.3f h=%.3f air=%d resV=%.3f)", dy, predDy, dh, air, residualV), null);
                    data.setBuffer("Fly", 1.0);
                    simHoverStreak = 0;
                }
            } else if (!packetGround && noSimSupport && air >= 10 && dy <= -0.09 && dy >= -0.165 && residualV >= 0.10
                && (data.getJumpTicks() <= 0 || data.getJumpTicks() >= 18)) {
                // Normal jump arcs are kept out of the artificial-glide clamp range.
                simHoverStreak = Math.max(0, simHoverStreak - 1);
                double vAdd = 1.05;
                if (residualV >= 0.16) vAdd += 0.35;
                data.incrementBuffer("Fly", vAdd);
                data.incrementBuffer("GlideHack", vAdd * 0.75);
                if (data.getBuffer("Fly") >= 5.5 || data.getBuffer("GlideHack") >= 6.0) {
                    plugin().sendAlert(player, "Fly",
                        String.format("sim-slow-fall (y=%.3f predY=%.3f air=%d resV=%.3f)", dy, predDy, air, residualV), null);
                    data.setBuffer("Fly", 0.45);
                    data.setBuffer("GlideHack", 0.4);
                }
            } else {
                data.decrementBuffer("SimAirWalk", 0.35);
                simHoverStreak = Math.max(0, simHoverStreak - 1);
            }
        }

        // During elytra transition, let the simulation evidence settle.
        if (elytraTransition) {
            data.decrementBuffer("SimAirWalk", 0.35);
            data.decrementBuffer("Fly", 0.30);
        }

        // Residual check against simulated movement candidates.
        if (ctx == null || !ctx.worldKnown() || ctx.unprotectedDomain() != Domain.NONE) { data.decrementBuffer("Fly", 0.2); return; }
        // Teleport exemption
        if (data.isTeleportExempt()) return;
        Location from = null;
        Location to = null;
        // The start is the predicted before-state, and only when that state has been initialized.
        if (ctx.before() != null && ctx.before().initialized) {
            from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        // The end is the position the client sent.
        if (ctx.input() != null) {
            to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }
        if (from != null && to != null) {
            double clientDx = ctx.clientDx();
            double clientDy = ctx.clientDy();
            double clientDz = ctx.clientDz();
            double dh = Math.hypot(clientDx, clientDz);

            // The jump arc and jump candidates below start from this height.
            double jumpBase = getJumpHeight(player);
            // Start with prediction residuals, then improve with the candidate search.
            double bestDevH = Math.hypot(clientDx - ctx.predictedDx(), clientDz - ctx.predictedDz());
            double bestDevV = Math.abs(clientDy - ctx.predictedDy());

            // The search context and the seed give the candidate search the client's physics,
            // cached world, ground and input flags, and the simulated velocity from the start
            // point.
            FluidPhysics physics = getPhysics(player, data);
            MovementContext searchCtx = new MovementContext();
            searchCtx.player = player;
            searchCtx.data = data;
            searchCtx.physics = physics;
            searchCtx.from = from;
            searchCtx.to = to;
            searchCtx.world = data.getWorldCache();
            // The sneak and sprint flags also take the last declared states, so an input that
            // changed mid-tick is still tried.
            searchCtx.onGround = data.isActuallyOnGround();
            searchCtx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
            searchCtx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
            searchCtx.baseYaw = player.getLocation().getYaw();
            searchCtx.expandedCandidateLimit = 48;
            searchCtx.budget = data.simulationBudget();

            MovementSnapshot seed = new MovementSnapshot();
            seed.velX = data.getSimVelX();
            seed.velY = data.getSimVelY();
            seed.velZ = data.getSimVelZ();
            seed.posX = from.getX();
            seed.posY = from.getY();
            seed.posZ = from.getZ();
            seed.yaw = searchCtx.baseYaw;
            seed.sneak = searchCtx.sneaking;
            seed.sprint = searchCtx.sprinting;

            // The shared search object has its limit set before each search, matching the
            // context's expanded limit of 48.
            groundAir.setMaxCandidates(48);
            List<MovementSnapshot> candidates = groundAir.search(searchCtx, seed);

            // For each candidate, jump candidates take the jump height as dy, and sprint jumps add
            // 0.2 along the yaw: at yaw 0, vz grows by 0.2. The smallest horizontal and vertical
            // errors may come from different candidates.
            for (MovementSnapshot c : candidates) {
                if (c == null) continue;
                double vx = c.velX;
                double vy = c.velY;
                double vz = c.velZ;
                if (c.jump) {
                    vy = jumpBase;
                    if (c.sprint) {
                        double rad = Math.toRadians(c.yaw);
                        vx -= Math.sin(rad) * 0.2;
                        vz += Math.cos(rad) * 0.2;
                    }
                }
                double devH = Math.hypot(clientDx - vx, clientDz - vz);
                double devV = Math.abs(clientDy - vy);
                if (devH < bestDevH) bestDevH = devH;
                if (devV < bestDevV) bestDevV = devV;
            }

            // Both axes start from the simulation-uncertainty buffer, with a floor of 0.003. The
            // data's uncertainty model and the prediction's tolerance can raise them.
            double uncH = Math.max(0.003, data.getBuffer("SimUncertainty"));
            double uncV = Math.max(0.003, data.getBuffer("SimUncertainty"));
            if (data.uncertainty() != null) {
                uncH = Math.max(uncH, data.uncertainty().horizontal());
                uncV = Math.max(uncV, data.uncertainty().vertical());
            }
            double tolerance = Math.max(0.0, ctx.toleranceUsed());
            uncH = Math.max(uncH, tolerance);
            uncV = Math.max(uncV, tolerance);

            // Fly residuals should tolerate a single lost POSITION tick before we call the move impossible.
            if (spanTicks > 1.15) {
                // Example: a gap of 1.3 ticks gives spanOver 0.3, adding 0.18 vertically and 0.105
                // horizontally.
                double spanOver = Math.min(0.5, spanTicks - 1.0);
                uncV += spanOver * 0.60;
                uncH += spanOver * 0.35;
            }

            // A little extra vertical slack early in the air phase while not rising.
            if (air <= 12 && clientDy <= 0.0) uncV += 0.010;

            // Free fall with tiny horizontal motion widens the vertical tolerance.
            if (clientDy < -0.20 && dh < 0.45) {
                uncV += Math.min(0.80, 0.20 + Math.abs(clientDy) * 0.30);
                if (air > 12) uncV += Math.min(0.40, (air - 12) * 0.025);
            }

            // Elytra transition gets a wider tolerance.
            if (elytraTransition) {
                uncV += 0.45;
                uncH += 0.25;
            }

            // Hover-like is level (within 0.04) with some speed. The stricter stable form (within
            // 0.02, speed 0.18 to 0.42, not on ground) sets it too.
            boolean hoverLike = air >= 3 && Math.abs(clientDy) <= 0.04 && dh >= 0.10;
            // Active hover: stable near-zero vertical and stable horizontal speed.
            boolean stableHorizontalHover = air >= 4 && Math.abs(clientDy) <= 0.02 && dh >= 0.18 && dh <= 0.42 && !player.isOnGround();
            if (stableHorizontalHover) hoverLike = true;

            // If player has landed recently via elytra (or is currently gliding), do not treat this as active hover.
            if (player.isGliding() || (data.getElytraLandingTime() > 0 && System.currentTimeMillis() - data.getElytraLandingTime() < 3000)) {
                hoverLike = false;
                stableHorizontalHover = false;
            }

            // Upward motion that does not match a vanilla jump arc.
            boolean sustainedLift = air >= 2 && clientDy > 0.02 && !matchesJumpArc(clientDy, air, jumpBase);

            // Relax expectations if near ground support and no sustained lift
            if (nearSupport && !hoverLike && !sustainedLift && clientDy <= 0.0) {
                uncV += 0.030;
            }
            
            // Vertical residual against the prediction.
            double verticalExcess = clientDy - ctx.predictedDy();
            // The vertical threshold is half the vertical tolerance, and never below 0.06.
            double verticalPredictionThreshold = Math.max(0.06, uncV * 0.50);
            boolean vanillaJumpBallistic = matchesJumpArc(clientDy, air, jumpBase);
            // Pure vertical fly: a rise faster than 0.20 that beats the prediction, with little
            // horizontal motion, and no jump arc to explain it.
            boolean pureVerticalFly = air >= 2
                && !vanillaJumpBallistic
                && verticalExcess > verticalPredictionThreshold && dh < 0.25 && clientDy > 0.20;
            // Blatant vertical fly: a rise of 0.42 or more off the jump arc, with some horizontal
            // allowance.
            boolean blatantVerticalFly = air >= 2
                && !vanillaJumpBallistic
                && clientDy >= 0.42
                && verticalExcess > Math.max(0.05, verticalPredictionThreshold)
                && dh < 0.40;
            if (pureVerticalFly || blatantVerticalFly) {
                double hardAdd = blatantVerticalFly ? 2.5 : 1.7;
                data.incrementBuffer("Fly", hardAdd);
                // Blatant vertical fly flags at a lower buffer.
                double thr = blatantVerticalFly ? 0.7 : 1.0;
                if (data.getBuffer("Fly") >= thr) {
                    // The reported excess is the larger of the search error and the raw excess
                    // over the prediction; the layer returns once it has flagged.
                    flagPlayer(player, ctx, clientDy, dh, air, Math.max(bestDevV, verticalExcess), blatantVerticalFly ? "blatant-vertical" : "vertical-fly");
                    return;
                }
            }
            // Excess is what the best candidate error leaves over the tolerance on each axis,
            // never negative.
            double excessH = Math.max(0.0, bestDevH - uncH);
            double excessV = Math.max(0.0, bestDevV - uncV);

            // Committed free fall away from climbables tolerates larger residuals.
            boolean committedFreeFall = air >= 8
                && clientDy < -0.55
                && dh < 0.45
                && !onClimbableNow
                && data.getBuffer("RecentClimb") <= 0.0;

            // Very long, fast falls widen the vertical allowance to 1.60 but still limit
            // horizontal excess to 0.55.
            boolean deepFreeFall = air >= 40 && clientDy < -1.2 && dh < 0.55 && !onClimbableNow;

            boolean localInsideLegalSpace = excessH <= 0.0 && excessV <= 0.0;
            if (committedFreeFall && excessV < 0.85 && excessH < 0.40) {
                localInsideLegalSpace = true;
            }
            // The extended-air path should only widen the vertical envelope, not blindly excuse
            // sustained horizontal overflow after long freefall.
            if (deepFreeFall && excessV < 1.60 && excessH < 0.55) {
                localInsideLegalSpace = true;
            }

            // A second verdict is computed from the same move and tolerances, so it can be
            // compared with the local one.
            Uncertainty facadeUncertainty = new Uncertainty();
            facadeUncertainty.addHorizontal(uncH, "fly-local");
            facadeUncertainty.addVertical(uncV, "fly-local");
            ResidualSample observedResidual = new ResidualSample(tickNow, 0L, System.nanoTime(), 0,
                clientDx, clientDy, clientDz, 0.0f, 0.0f, 0.0, 0.0, 0.0,
                clientGroundNow, searchCtx.sprinting, searchCtx.sneaking, false, data.getPing(), 0, 0L, false, false);
            ResidualSample simulatedResidual = new ResidualSample(tickNow, 0L, System.nanoTime(), 0,
                clientDx - bestDevH, ctx.predictedDy(), clientDz, 0.0f, 0.0f, 0.0, 0.0, 0.0,
                clientGroundNow, searchCtx.sprinting, searchCtx.sneaking, false, data.getPing(), 0, 0L, false, false);
            // The verdict says whether the move lies inside the legal space and may carry evidence
            // for the risk engine.
            PositionCheck.Verdict facadeResult = PositionCheck.evaluate(observedResidual, simulatedResidual, facadeUncertainty, 0.0, "fly");
            
            // Facade shadow metrics: local decision against the facade decision.
            CheckMetrics.recordFacadeShadow(name(), localInsideLegalSpace, facadeResult.insideLegalSpace);
            
            // If the facade produced evidence, let the risk engine decide; act only when the local check agrees.
            if (facadeResult.evidence != null) {
                // The risk engine keys its state by the player's UUID string.
                RiskEngine.RiskAction riskAction = 
                    RiskEngine.instance().decide(player.getUniqueId().toString(), facadeResult.evidence);
                // Only actions other than NONE and LOG count as flagged; they are applied only
                // when the local check also finds the move outside legal space.
                boolean riskFlagged = riskAction != RiskEngine.RiskAction.NONE
                    && riskAction != RiskEngine.RiskAction.LOG;
                // This records with !riskFlagged as the other side's inside-legal-space value.
                CheckMetrics.recordFacadeShadow("risk." + name(), localInsideLegalSpace, !riskFlagged);
                if (riskFlagged && !localInsideLegalSpace) {
                    RiskEngine.instance().apply(riskAction, player, data, player.getLocation());
                }
            }
            
            // Use the facade decision when the authoritative flag is set.
            boolean facadeAuthoritative = plugin().getConfig().getBoolean("simulation-authority.fly.authoritative", false);
            boolean insideLegalSpace = facadeAuthoritative ? facadeResult.insideLegalSpace : localInsideLegalSpace;
            if (insideLegalSpace) {
                data.decrementBuffer("Fly", 0.5);
                return;
            }

            // A move that fits the jump arc is accepted even outside the legal space.
            if (vanillaJumpBallistic) {
                data.decrementBuffer("Fly", 0.5);
                return;
            }

            double excess = excessH + excessV;
            // Hover or lift scales the excess by 1.55, or by 2.10 for a stable horizontal hover:
            // 0.04 becomes 0.084.
            if (sustainedLift || hoverLike) {
                excess *= (stableHorizontalHover ? 2.10 : 1.55);
            }
            // A stable horizontal hover always counts at least 0.10.
            if (stableHorizontalHover && excess < 0.08) {
                excess = Math.max(excess, 0.10);
            }

            if (pureVerticalFly) {
                excess *= 1.4;
            }

            // Example: excess 0.05 adds 0.75 + 0.5 + 1.0 = 2.25; from 0.08 on, the further 1.5
            // applies as well.
            double add = 0.75 + Math.min(2.0, excess * 10.0);
            if (excess >= 0.03) add += 1.0;
            if (excess >= 0.08) add += 1.5;
            if (clientDy > 0.10 && dh < 0.25 && air >= 3 && !vanillaJumpBallistic) add += 0.85;
            if (clientDy < -0.85) {
                // A fall faster than -0.85 is forgiven below an excess gate. The gate is 0.75,
                // 1.20 below -1.2 and 1.80 below -1.8, plus 0.25 after 30 air ticks: dy -1.5 at 40
                // air ticks gives 1.45.
                double freeFallExcessGate = clientDy < -1.8 ? 1.80 : clientDy < -1.2 ? 1.20 : 0.75;
                // Long free falls get extra tolerance.
                if (air >= 30) freeFallExcessGate += 0.25;
                if (excess < freeFallExcessGate) {
                    data.decrementBuffer("Fly", 0.7);
                    consecutiveFlags = 0;
                    return;
                }
                // A fall that passes its gate adds only a fifth of the computed weight.
                add *= 0.20;
            }

            // A small early rise with little speed and excess under 0.15 is forgiven.
            if (air <= 10 && clientDy > 0.0 && clientDy < 0.50 && dh < 0.45 && excess < 0.15) {
                // Small early lift with low horizontal movement and little excess is tolerated.
                data.decrementBuffer("Fly", 0.5);
                return;
            }

            // Runs before the add, so its own steps add to Fly on top of this one.
            checkVerticalMovement(player, data, clientDy, dh, air);
            
            data.incrementBuffer("Fly", add);
            flagPlayer(player, ctx, clientDy, dh, air, excess, "unexplained");
            return;
        }
    }

    /**
     * Built once in the static initializer below.
     */
    private static final GroundAirState groundAirState;

    /**
     * decodeString only re-encodes its input, so this key, and configKey below, equal their
     * literals.
     */
    private static final String bufferKey = new String(decodeString("YaEP"), StandardCharsets.UTF_8);

    private static final String configKey = new String(decodeString("dKQbreRza/CCLYQkye4="), StandardCharsets.UTF_8);

    private static final double wobbleEpsilon = 0.003;
    private static final double strafeEpsilon = 0.003;
    private static final double sneakRatio = 0.55;
    /**
     * Level band for elytra cruise: |dy| at most 0.03, while the prediction sinks faster than
     * 0.03.
     */
    private static final double climbEpsilon = 0.03;
    /**
     * Margin by which a rise must exceed the jump height before checkVerticalMovement adds to Fly.
     */
    private static final double jumpEpsilon = 0.01;
    /**
     * |dy| at most this counts as a hover tick in checkVerticalMovement; the elytra stall needs a
     * predicted sink faster than it.
     */
    private static final double fallEpsilon = 0.04;
    private static final double slipThreshold = 0.1;
    /**
     * Minimum air ticks for a hover tick; twice this many hover ticks adds to Fly.
     */
    private static final int ticksLimit = 3;
    private static final double speedFactor = 0.8;
    private static final double speedFactorAlt = 0.8;
    private static final double halfFactor = 0.5;
    private static final double halfFactorAlt = 0.5;
    private static final double airDrag = 0.75;
    private static final double maxOffset = 10.0;
    private static final double minSpeed = 2.0;
    /**
     * Widens the box side scan of isNearBlock beyond the player's half width: 0.3 + 0.03 = 0.33.
     */
    private static final double edgeTolerance = 0.03;
    /**
     * Offset of the edge probes in hasGroundNearby, and the margin for touching contact blocks.
     */
    private static final double edgeMargin = 0.08;
    private static final double fastRiseBufferStep = 1.0;
    private static final double sprintSpeed = 1.5;
    private static final double maxReach = 4.5;
    private static final double reachSlack = 1.2;
    private static final int tickWindow = 48;
    private static final double dragCoefficient = 0.08;
    private static final double decayRate = 0.98;
    private static final double fallSpeedEpsilon = 0.055;
    private static final double hitboxWidth = 3.8;
    /**
     * Depth under the feet at which hasGroundNearby still finds support.
     */
    private static final double stepHeight = 0.22;
    /**
     * Minimum tolerance subtracted from the elytra lift.
     */
    private static final double gravityEpsilon = 0.025;
    /**
     * Below this, both horizontal speed and |dy| count as standing still for the elytra stall.
     */
    private static final double smallEpsilon = 0.02;
    private static final double groundFriction = 0.75;
    private static final int bounceLimit = 2;
    private static final double slowdownFactor = 2.2;
    private static final double speedCap = 3.2;
    private static final int historySize = 200;
    private static final double jitterTolerance = 0.3;
    private static final double maxVelocity = 1.8;
    private static final double negligibleEpsilon = 1e-07;
    /**
     * -1 marks that no packet time has been seen yet.
     */
    private long lastSampleTime = -1L;
    private int lastSupportTick = Integer.MIN_VALUE;
    /**
     * Predicted dy of the previous elytra move; NaN until one has been seen.
     */
    private double lastPredictedY = Double.NaN;
    /**
     * Elytra moves in a row that hang still while the prediction sinks.
     */
    private int stallTicks = 0;
    private int lastLandTick = -9999;
    private int lastJumpTick = -9999;
    private int airTicks = 0;
    /**
     * With NaN any comparison is false, so an elytra cruise cannot start until two moves have been
     * seen.
     */
    private double lastClientDy = Double.NaN;
    /**
     * Level elytra moves in a row at cruise speed.
     */
    private int cruiseStreak = 0;
    private int groundTicks = 0;
    /**
     * Consecutive hover ticks counted by checkVerticalMovement; any other move clears it.
     */
    private int hoverTicks = 0;

    static {
        groundAirState = GroundAirState.createGroundAir(true);
    }

    /**
     * The player data is kept by the parent class and read here as data.
     */
    public BlockCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        // decodeString returns the UTF-8 bytes of its argument, so the name is the literal itself;
        // the enable check in checkMovement uses the same text.
        return new String(decodeString("QaEP"), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decodeString("SqIAned1YPY="), StandardCharsets.UTF_8);
    }

    @Override
    public Evidence evidence() {
        // Tells the framework that this check reports hard evidence.
        return Evidence.HARD;
    }

    @Override
    public CheckTier tier() {
        // Places the check in the simulation tier.
        return CheckTier.SIMULATION;
    }

    /**
     * Runs after the movement prediction for each move, so the context's predicted values belong
     * to that move.
     */
    @Override
    public void onPostPrediction(PredictionContext ctx) {
        // Geyser-exempt players get the tracked state cleared and two buffers drained, since the
        // models here do not apply to them.
        if (this.data != null && this.data.isGeyserExempt()) {
            // Geyser-exempt players: reset tracked state and drain the buffers instead of checking.
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            simHoverStreak = 0;
            clampedFallStreak = 0;
            stallTicks = 0;
            stableHoverStreak = 0;
            lastClientDy = Double.NaN;
            cruiseStreak = 0;
            lastPredictedY = Double.NaN;
            this.data.decrementBuffer(new String(decodeString("YaEP"), StandardCharsets.UTF_8), 1.5);
            String s = new String(decodeString("YKEfnO9Yb+Gd"), StandardCharsets.UTF_8);
            data.decrementBuffer(s, 1.5);
            return;
        }
        // The frame handoff runs first; the legacy layers depend on the pipeline state and may not
        // run at all.
        checkMovement(ctx);
        if (PipelineState.legacyMovementHeuristicsEnabled(plugin())) {
            checkLegacyFlight(ctx);
        }
    }

    // Hands the last move frame to the movement processor's fly check.
    private void checkMovement(PredictionContext ctx) {
        // Without the plugin or the player data nothing is handed over; the enable check below
        // also uses the category and name strings.
        if (plugin() == null) return;
        final long startNanos = System.nanoTime();
        int bias = 0x61 | 0xFFFFFFF7;
        int tick = (int) startNanos;
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 41 * 41 - 1681;
        } else {
            final int pad = (27 << 6);
            final int spare = (17 % 7) - 3;
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 19 * 19 - 361;
        } else {
            final int pad = (26) + 5;
            final int spare = (72 % 3) - 0;
        }
        if (data == null) {
            return;
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = (47 >>> 3);
            final int spare = 33 * 33 - 1089;
        } else {
            final int pad = 66 % 6;
            final int spare = 0xFFFFFFF0 | 0xFFFFFF9D;
            final int rest = pad - 0;
        }
        if (!plugin().isCheckEnabled(new String(decodeString("SqIAned1YPY="), java.nio.charset.StandardCharsets.UTF_8), new String(decodeString("QaEP"), java.nio.charset.StandardCharsets.UTF_8))) {
            return;
        }
        Player player = player();
        // Every move is taken from the last recorded move frame, and nothing is sent unless the
        // player, frame and processor all exist.
        MoveFrame frame = data.lastMoveFrame();
        MovementProcessor processor = plugin().getMovementProcessor();
        bias = 47 << 4;
        if (player == null || frame == null || processor == null) {
            return;
        }

        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 2 - 27;
            final int spare = 9 * 9 - 81;
        } else {
            final int pad = (51 % 8) - 3;
        }
        // Skip the check while the server runs at low TPS.
        if (frame.lowTps) {
            return;
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 26 + 7;
            final int spare = 42 * 42 - 1764;
        } else {
            final int pad = (21 % 4) - 1;
        }
        bias = 38 << 6;

        Location to;
        Vector motion;
        to = frame.to;
        motion = frame.motion;
        // A frame without a destination or a motion vector cannot be checked.
        if (to == null || motion == null) {
            return;
        }

        Location from = frame.from;
        // Without a frame origin, use the context's start position if it is known.
        if (from == null && ctx != null) {
            tick = (int) System.nanoTime();
            bias = 0xFFFFFFF7 | 0x5E;
            if (((tick ^ (tick >>> 16)) & 1) != 0) {
                final int pad = 20 >>> 7;
                final int spare = 30 * 30 - 900;
            } else {
                final int pad = 82 % 7;
                final int spare = 0x75 & ~0x11;
                final int rest = pad - 5;
            }
            bias = 59 >>> 0;
            if (ctx.before() != null) {
                tick = (int) System.nanoTime();
                bias = 0xFFFFFFE7 | 0xFFFFFFE5;
                bias = 24 - 11;
                bias = 0x73 & 1;
                if (((tick ^ (tick >>> 16)) & 1) != 0) {
                    final int pad = 31 << 4;
                    final int spare = 15 * 15 - 225;
                } else {
                    final int pad = 1 << 5;
                    final int spare = 63 % 9 - 0;
                }
                // The context's before-state is used only once it has been initialized.
                if (ctx.before().initialized) {
                    from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                }
            }
        }

        if (from == null) {
            tick = (int) System.nanoTime();
            if (((tick ^ (tick >>> 16)) & 1) != 0) {
                final int pad = 0x6F & 0xB;
                final int spare = 5 * 5 - 25;
            } else {
                final int pad = 20 % 8;
                final int spare = 27 + 21;
                final int rest = pad - 4;
            }
            // Fall back to the destination minus the frame's motion.
            tick = (int) System.nanoTime();
            if (((tick ^ (tick >>> 16)) & 1) != 0) {
                final int pad = 14 * 14 - 196;
            } else {
                final int pad = 36 % 3 - 0;
            }
            // Example: a destination at (10, 65, 10) with motion (0.2, -0.1, 0) gives a start at
            // (9.8, 65.1, 10).
            Location actualFrom = to.clone().subtract(motion.getX(), motion.getY(), motion.getZ());
            from = actualFrom;
        }
        bias = 45 << 2;

        // The larger of the frame's deviation and the context's deviation is passed on, so the
        // processor sees the worse of the two.
        double deviation = frame.simDeviation;
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 6 * 6 - 36;
        } else {
            final int pad = 36 % 9 - 0;
        }
        double simDev = deviation;
        if (ctx != null) {
            simDev = Math.max(simDev, ctx.deviation());
        }
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 36 * 36 - 1296;
        } else {
            final int pad = 43 % 9 - 7;
        }
        bias = 22 >>> 2;
        tick = (int) System.nanoTime();
        if (((tick ^ (tick >>> 16)) & 1) != 0) {
            final int pad = 10 - 24;
            final int spare = 8 * 8 - 64;
        } else {
            final int pad = 58 % 3 - 1;
        }
        // The processor receives the frame's own motion and destination, with the start point
        // worked out above.
        processor.handleFlyCheck(player, data, frame.motion, frame.to, from, frame.event, simDev, frame.mobile);
    }

    /**
     * Scans the 27 blocks from one below to one above the feet block. A block counts when it
     * passes the name tests or is solid, its center lies within 1.45 horizontally, and the feet
     * sit in a band around its expected top. Any exception gives false.
     */
    private static boolean isNearSolidGround(Player player) {
        Location location = player.getLocation();
        if (location == null || location.getWorld() == null) return false;

        try {
            double px = location.getX();
            double py = location.getY();
            double pz = location.getZ();
            // Block coordinates come from flooring, so negative positions map to the block below.
            int x = (int) Math.floor(px);
            int y = (int) Math.floor(py);
            int z = (int) Math.floor(pz);

            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        Block block = location.getWorld().getBlockAt(x + dx, y + dy, z + dz);
                        Material type = block.getType();
                        if (type == null || type.isAir()) continue;

                        String typeName = type.name();
                        boolean isSolid = typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                         type.isSolid();
                        if (isSolid) {
                            double blockCenterX = x + dx + 0.5;
                            double blockCenterZ = z + dz + 0.5;
                            // Example: standing at x 10.2, z 10.2 over the block at 11, 11 gives a
                            // distance of hypot(1.3, 1.3), about 1.84, so it is skipped.
                            double distanceToCenter = Math.hypot(px - blockCenterX, pz - blockCenterZ);
                            if (distanceToCenter > 1.45) continue;

                            // The expected top depends on which name test the block matches: half
                            // a block, a block and a half, or a full block.
                            double expectedY;
                            if (!typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                                    !typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                                    !typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) &&
                                    !typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
                                if (typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
                                    expectedY = y + dy + 0.5;
                                } else if (typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8)) ||
                                           typeName.contains(new String(decodeString(""), java.nio.charset.StandardCharsets.UTF_8))) {
                                    expectedY = y + dy + 1.5;
                                } else {
                                    expectedY = y + dy + 1.0;
                                }
                                // For a full block at 64 the top is 65, and feet from 64.5 to 65.7
                                // count as standing on it.
                                if (py >= expectedY - 0.5 && py <= expectedY + 0.7) return true;
                                continue;
                            }

                            // The remaining names are checked against a lower top within a tighter radius.
                            expectedY = y + dy + 0.875;
                            if (distanceToCenter <= 1.35) {
                                if (py >= expectedY - 0.55) {
                                    if (py <= expectedY + 0.75) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
            return false;
        }
        return false;
    }

    /**
     * True if {@code clientDy} is within tolerance of a predicted vertical velocity
     * on a jump arc starting at {@code jumpHeight}, over at most 16 ticks.
     */
    private static boolean matchesJumpArc(
            double clientDy,
            int airTicks,
            double jumpHeight) {
        // Walks the arc from the jump height, one tick per step. From 0.42 the next values are
        // 0.3332 and 0.2481, so a dy of 0.25 matches on the third step. The walk stops at 16 ticks
        // or once the arc falls past -0.55.
        double predictedDy = jumpHeight;
        for (int i = 0; i < 16; i++) {
            if (Math.abs(clientDy - predictedDy) <= 0.045) return true;
            // gravity then drag
            predictedDy = (predictedDy - 0.08) * 0.98;
            if (predictedDy < -0.55) break;
        }
        return false;
    }

    /** True if the player is in water or a matching block is found around or just below them. */
    private static boolean isInLiquid(Player player) {
        if (player == null) return false;
        try {
            if (player.isInWater()) return true;
            Location loc = player.getLocation();
            if (loc == null || loc.getWorld() == null) return false;
            for (double oy = 0.0; oy <= 1.6; oy += 0.4) {
                Material m = loc.clone().add(0, oy, 0).getBlock().getType();
                String n = m.name();
                // Two of the three names are tested together; the third is tested on its own just
                // below, and the check below the feet tests all three.
                if (n.contains(new String(decode("cIwivdg="), StandardCharsets.UTF_8)) || n.contains(new String(decode("a4wguQ=="), StandardCharsets.UTF_8))) {
                    return true;
                }
                if (n.contains(new String(decode("ZZg0usZV"), StandardCharsets.UTF_8))) {
                    return true;
                }
            }
            Material below = loc.clone().add(0, -0.2, 0).getBlock().getType();
            String bn = below.name();
            return bn.contains(new String(decode("cIwivdg="), StandardCharsets.UTF_8)) || bn.contains(new String(decode("a4wguQ=="), StandardCharsets.UTF_8)) || bn.contains(new String(decode("ZZg0usZV"), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return false;
        }
    }

    /** True if a matching block is found below the player or under their bounding box. */
    private static boolean isNearSpecialBlock(Player player) {
        // Looks for the two names from decode at four depths under the feet, then in the row of
        // blocks 0.15 below the bottom of the box.
        if (player == null) return false;
        try {
            Location loc = player.getLocation();
            double[] yOffs = {0.05, 0.2, 0.5, 1.0};
            for (double yo : yOffs) {
                Block b = loc.clone().subtract(0, yo, 0).getBlock();
                if (b != null) {
                    String n = b.getType().name();
                    if (n.contains(new String(decode("dIIjtNVDT8yy"), StandardCharsets.UTF_8)) || n.contains(new String(decode("dIIjtNVDQcu6"), StandardCharsets.UTF_8))) {
                        return true;
                    }
                }
            }
            BoundingBox bb = player.getBoundingBox();
            int minX = (int) Math.floor(bb.getMinX());
            int maxX = (int) Math.floor(bb.getMaxX());
            int minZ = (int) Math.floor(bb.getMinZ());
            int maxZ = (int) Math.floor(bb.getMaxZ());
            // The row scan covers every block column the box spans, so standing across a block
            // edge still finds the block.
            int y = (int) Math.floor(bb.getMinY() - 0.15);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    String n = player.getWorld().getBlockAt(x, y, z).getType().name();
                    if (n.contains(new String(decode("dIIjtNVDT8yy"), StandardCharsets.UTF_8)) || n.contains(new String(decode("dIIjtNVDQcu6"), StandardCharsets.UTF_8))) {
                        return true;
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Elytra flight against the glide the elytra predictor expected: rising above it, holding
     * altitude at speed or hanging still while it says the glide sinks. Fireworks, pushes and
     * teleports pause it.
     */
    private void checkElytraFlight(PredictionContext ctx) {
        // The elytra check has three states: lift above the prediction, a level cruise of 10 moves
        // at 0.3 or faster, and a stall of 8 moves. Any of them adds to the ElytraFly buffer,
        // while clean moves drain it.
        Player player = player();
        if (ctx == null || player == null) return;
        long now = System.currentTimeMillis();
        // Either firework timer within 2.5 seconds pauses the check and clears its streaks, so the
        // boost is not read as lift.
        boolean boosted = now - data.getLastFireworkBoost() < FIREWORK_GRACE_MS
            || now - data.getLastRealFireworkBoost() < FIREWORK_GRACE_MS;
        if (boosted || data.isVelocityExempt() || data.isTeleportExempt() || !ctx.worldKnown()
            || ctx.unprotectedDomain() != Domain.NONE) {
            cruiseStreak = 0;
            stallTicks = 0;
            lastClientDy = Double.NaN;
            lastPredictedY = Double.NaN;
            data.decrementBuffer("ElytraFly", 0.5);
            return;
        }
        double dy = ctx.clientDy();
        double dh = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double predictedDy = ctx.predictedDy();
        // Lift is what dy gains over the prediction beyond the tolerance. Example: dy -0.02
        // against a predicted -0.10 with tolerance 0.01 leaves 0.08 - 0.025 = 0.055.
        double lift = dy - predictedDy - Math.max(gravityEpsilon, ctx.toleranceUsed());
        // Level for two moves while the glide was predicted to sink both times.
        boolean level = Math.abs(dy) <= climbEpsilon && Math.abs(lastClientDy) <= climbEpsilon
            && predictedDy < -climbEpsilon && lastPredictedY < -climbEpsilon;
        cruiseStreak = level && dh >= CRUISE_SPEED ? cruiseStreak + 1 : 0;
        // A stall needs speed and |dy| under 0.02 while the prediction sinks faster than 0.04;
        // anything else restarts it.
        stallTicks = dh < smallEpsilon && Math.abs(dy) < smallEpsilon && predictedDy < -fallEpsilon ? stallTicks + 1 : 0;
        lastClientDy = dy;
        lastPredictedY = predictedDy;
        // No lift and neither streak complete: the move drains the buffer by 0.25.
        if (lift <= 0.0 && cruiseStreak < CRUISE_TICKS && stallTicks < STALL_TICKS) {
            data.decrementBuffer("ElytraFly", 0.25);
            return;
        }
        // The weight is 1 plus ten times the lift, capped at 3: a lift of 0.055 adds 1.55.
        data.incrementBuffer("ElytraFly", 1.0 + Math.min(2.0, Math.max(0.0, lift) * 10.0));
        if (data.getBuffer("ElytraFly") >= ELYTRA_ALERT_BUFFER) {
            // The tag names lift first, then cruise, then stall.
            String tag = lift > 0.0 ? "glide-lift" : cruiseStreak >= CRUISE_TICKS ? "glide-cruise" : "glide-stall";
            plugin().sendAlert(player, "ElytraFly", String.format("%s (y=%.3f predY=%.3f h=%.3f)", tag, dy, predictedDy, dh), null);
            data.setBuffer("ElytraFly", 1.0);
            cruiseStreak = 0;
            stallTicks = 0;
        }
    }

    /**
     * Vertical evidence on top of an unexplained move: a rise faster than a jump starts, or a
     * level hover held for several air ticks, each add to the Fly buffer.
     */
    private void checkVerticalMovement(Player player, PlayerData data, double clientDy, double dh, int air) {
        // A hover tick needs at least 3 air ticks and |dy| at most 0.04; any other move clears the
        // count.
        hoverTicks = air >= ticksLimit && Math.abs(clientDy) <= fallEpsilon ? hoverTicks + 1 : 0;
        // Without Jump Boost a rise above 0.43 adds 1.0 to Fly.
        if (clientDy > getJumpHeight(player) + jumpEpsilon) data.incrementBuffer("Fly", fastRiseBufferStep);
        // From six hover ticks on, every further one adds 0.5.
        if (hoverTicks >= 2 * ticksLimit) data.incrementBuffer("Fly", halfFactor);
    }

    /**
     * Counts a move the layers above found unexplained, and alerts once the Fly buffer is high or
     * such moves come in a run (each within a second of the last).
     */
    private void flagPlayer(Player player, PredictionContext ctx, double clientDy, double dh, int air, double excess,
                            String reason) {
        long now = System.currentTimeMillis();
        // Example: flags at 0, 0.6 and 1.4 seconds are each within a second of the one before, so
        // the third flag makes a run of 3 and alerts even with a low buffer.
        consecutiveFlags = lastFlagTime > 0L && now - lastFlagTime <= FLAG_RUN_MS ? consecutiveFlags + 1 : 1;
        lastFlagTime = now;
        // Below both the buffer and the run length, the flag is only counted.
        if (data.getBuffer("Fly") < FLAG_BUFFER && consecutiveFlags < FLAG_RUN) return;
        plugin().sendAlert(player, "Fly", String.format("%s (y=%.3f h=%.3f air=%d excess=%.3f dev=%.3f)",
            reason, clientDy, dh, air, excess, ctx == null ? 0.0 : ctx.deviation()), null);
        data.setBuffer("Fly", 0.5);
        consecutiveFlags = 0;
    }

    /** The rise of a jump's first tick: 0.42, and 0.1 more a level of Jump Boost. */
    private static double getJumpHeight(Player player) {
        PotionEffect boost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        // Each Jump Boost level adds 0.1, and the amplifier starts at 0: Jump Boost II adds 0.2.
        return MovementPhysics2.JUMP_UPWARDS_MOTION + (boost == null ? 0.0 : 0.1 * (boost.getAmplifier() + 1));
    }

    /**
     * The time since the last move this check timed, in ticks of 50 ms, from the moves' packet
     * times: 1 for a steady client, more after a held-back packet, negative out of order. The first
     * move, or one without a time, counts as one tick.
     */
    private double getPacketGap(PredictionContext ctx) {
        // A packet without a time leaves the stored time as it was and counts as one tick.
        long time = ctx != null && ctx.input() != null ? ctx.input().timestampPacket() : 0L;
        if (time <= 0L) return 1.0;
        long last = lastSampleTime;
        lastSampleTime = time;
        // Example: packets 100 ms apart give 2.0 ticks.
        return last < 0L ? 1.0 : (time - last) / 50.0;
    }

    /** The movement rules of the player's client; the current ones when unknown. */
    private static FluidPhysics getPhysics(Player player, PlayerData data) {
        // The profile's physics are passed on when known; a null profile passes null and the
        // selector picks the physics.
        ClientProfileResolver.ClientProfile profile = ElytraPhysics.profile(player, data);
        return SpeedCheck.selectPhysics(profile == null ? null : profile.physics);
    }

    /** A collision top under the footprint at most {@code depth} below the feet. */
    private boolean hasGroundBelow(Player player, double depth) {
        Location at = player.getLocation();
        // Uses the player's block view, so a client that has not loaded some blocks is judged by
        // what it holds.
        return at != null && BlockSupport.hasSupportBelow(blocks(player), at.getX(), at.getY(), at.getZ(), depth);
    }

    /** Short support at an edge: a top a small step down under the footprint widened by the edge margin. */
    private boolean hasGroundNearby(Player player) {
        Location at = player.getLocation();
        if (at == null) return false;
        BlockAccess world = blocks(player);
        // With a margin of 0.08 the offsets are -0.08, 0 and 0.08 on each axis, nine probes in
        // all.
        for (double ox = -edgeMargin; ox <= edgeMargin; ox += edgeMargin) {
            for (double oz = -edgeMargin; oz <= edgeMargin; oz += edgeMargin) {
                if (BlockSupport.hasSupportBelow(world, at.getX() + ox, at.getY(), at.getZ() + oz, stepHeight)) return true;
            }
        }
        return false;
    }

    /** Moves the motion model does not cover: flight, riding, gliding, riptide, fluids, climbing, pushes, teleports. */
    private boolean isExempt(Player player) {
        // Also used by the ballistic layer, where any of these states resets the integrator.
        return PlayerStates.isCreativeOrSpectator(player) || player.isFlying() || player.getAllowFlight()
            || PlayerStates.inVehicle(player) || player.isGliding() || player.isRiptiding() || player.isInWater()
            || player.isClimbing() || data.isVelocityExempt() || data.isTeleportExempt() || data.isMovementExempt();
    }

    private static boolean isLevitating(Player player) {
        return player.hasPotionEffect(PotionEffectType.LEVITATION);
    }

    /** A block beside the player's box (within the edge tolerance), from the feet to the head: a wall or a ledge. */
    private boolean isNearBlock(Player player) {
        Location at = player.getLocation();
        if (at == null) return false;
        BlockAccess world = blocks(player);
        // The side margin is 0.33 around the feet position, and the height runs from the feet to
        // the top of the player.
        double half = HALF_WIDTH + edgeTolerance;
        double minX = at.getX() - half;
        double maxX = at.getX() + half;
        double minZ = at.getZ() - half;
        double maxZ = at.getZ() + half;
        double minY = at.getY();
        double maxY = at.getY() + MovementPhysics2.PLAYER_HEIGHT;
        for (int bx = (int) Math.floor(minX); bx <= (int) Math.floor(maxX); bx++) {
            for (int by = (int) Math.floor(minY); by <= (int) Math.floor(maxY); by++) {
                for (int bz = (int) Math.floor(minZ); bz <= (int) Math.floor(maxZ); bz++) {
                    for (double[] box : BlockStateCodec.boxesAt(world, bx, by, bz)) {
                        // Box arrays hold min x, y, z then max x, y, z. The comparisons are
                        // strict, so a face that only touches does not count: a floor whose top
                        // equals the feet height is not a side block.
                        if (box[0] < maxX && box[3] > minX && box[1] < maxY && box[4] > minY && box[2] < maxZ && box[5] > minZ) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** A block that holds the player fast inside their box: cobweb, sweet berry bush or powder snow. */
    private boolean isInsideMaterial(Player player, PlayerData data) {
        // No margin, so only blocks overlapping the player's own box count.
        return anyInBox(player, 0.0, 0.0, STUCK_BLOCKS);
    }

    /** A block the player's box touches that changes vertical motion by contact (honey walls, slime, webs, climbables, bubbles). */
    private boolean isTouchingMaterial(Player player, PlayerData data) {
        // The box grows by 0.08 on every side, so blocks just touching also count.
        return anyInBox(player, edgeMargin, edgeMargin, CONTACT_BLOCKS);
    }

    /** Blocks within a block around the player that launch or lift it: slime, bubble columns, pistons, honey. */
    private boolean scanNearbyBlocks(Player player, PlayerData data) {
        // A margin of a full block finds launch blocks one step away.
        return anyInBox(player, 1.0, 1.0, LAUNCH_BLOCKS);
    }

    /** Whether a block named by one of {@code names} lies in the player's box grown by the margins. */
    private boolean anyInBox(Player player, double horizontal, double vertical, String[] names) {
        Location at = player.getLocation();
        if (at == null) return false;
        BlockAccess world = blocks(player);
        double half = HALF_WIDTH + horizontal;
        // The scan spans every block column and layer the grown box reaches, and stops at the
        // first name match.
        for (int bx = (int) Math.floor(at.getX() - half); bx <= (int) Math.floor(at.getX() + half); bx++) {
            for (int by = (int) Math.floor(at.getY() - vertical); by <= (int) Math.floor(at.getY() + MovementPhysics2.PLAYER_HEIGHT + vertical); by++) {
                for (int bz = (int) Math.floor(at.getZ() - half); bz <= (int) Math.floor(at.getZ() + half); bz++) {
                    Material type = world.getBlockType(bx, by, bz);
                    if (type == null) continue;
                    String name = type.name();
                    for (String part : names) {
                        if (name.contains(part)) return true;
                    }
                }
            }
        }
        return false;
    }

    /** The player's view of the blocks where it holds any, else the server's world. */
    private BlockAccess blocks(Player player) {
        // The per-player cache is used only once it holds known data; before that, the live world
        // is read.
        PlayerWorldView view = data.getWorldCache();
        if (view != null && view.hasKnownData()) return view;
        return WorldAccess.live(player.getWorld());
    }

    private static byte[] decodeString(String s) {
        // Only converts to UTF-8 bytes, so new String on the result gives back the input.
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Base64-decodes the input and XORs it with a repeating 16-byte key. */
    private static byte[] decode(String s) {
        byte[] bytes = Base64.getDecoder().decode(s);
        byte[] key = {39, -51, 118, -8, -118, 16, 14, -126, -10, 76, -19, 74, -67, -105, 45, 67};
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ key[i % 16]);
        }
        return bytes;
    }
}
