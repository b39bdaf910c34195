package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Searches the moves a player can make in one tick from a seed state. The branch strategies vary
 * the seed (yaw, jump, cobweb), then every branch is stepped with each of the nine movement inputs
 * through the vanilla equations of {@link DeviationCalculator}. The seed's velocity is the move of
 * the previous tick and each candidate's velocity is the move of this one. With both ends of the
 * move in the context the candidates come closest to it first, at most the candidate limit of them.
 */
public class CandidateSearcher {
    private static final int DEFAULT_MAX_CANDIDATES = 32;
    /** Slack when telling the jump tick's rise from the previous move. */
    private static final double JUMP_EPSILON = 1.0E-3D;

    /**
     * Order matters: each strategy branches every start the previous one produced.
     */
    private final List<BranchStrategy> strategies = new ArrayList<>(3);
    private final boolean fluid;
    private final boolean jumpImpulse;
    private volatile int maxCandidates = DEFAULT_MAX_CANDIDATES;

    CandidateSearcher(boolean jump, boolean fluidAndWeb) {
        strategies.add(new YawBranch());
        if (jump) {
            strategies.add(new JumpBranch());
        }
        if (fluidAndWeb) {
            strategies.add(new WebBranchHandler());
        }
        this.fluid = fluidAndWeb;
        // Only the fluid and web searcher puts the jump impulse into its branches itself.
        this.jumpImpulse = fluidAndWeb;
    }

    /**
     * Ground and air moves. Jump branches (when jump is set) are flagged by jump and keep the
     * velocity of the tick without the jump: the caller adds the impulse.
     */
    public static CandidateSearcher createGroundAir(boolean jump) {
        return new CandidateSearcher(jump, false);
    }

    /** Ground, air, water and cobweb moves, with the jump impulse in the jump branches' velocity. */
    public static CandidateSearcher createWithFluidAndWeb(boolean jump) {
        return new CandidateSearcher(jump, true);
    }

    /** At most this many candidates (at least 1); the context's expandedCandidateLimit may widen it. */
    public void setMaxCandidates(int max) {
        this.maxCandidates = Math.max(1, max);
    }

    public List<MovementSnapshot> search(MovementContext ctx, MovementSnapshot seed) {
        List<MovementSnapshot> out = new ArrayList<>();
        if (seed == null) {
            // A null seed yields no candidates.
            return out;
        }
        MovementContext c = ctx != null ? ctx : new MovementContext();
        StreakEnforcer.note(!BranchChooser.shouldPreferBranch(Main.getInstance(), c.data));
        List<MovementSnapshot> starts = branches(c, seed);

        FluidPhysics profile = c.physics != null ? c.physics : FluidPhysics.MODERN;
        DeviationReporter.BlockEnvironment env = c.env != null ? c.env
                : DeviationReporter.BlockEnvironment.sample(c.world, c.from);
        // Water stepping only in a fluid searcher, and only while in water or swimming.
        boolean water = fluid && (c.inWater || c.swimming);
        PlayerSnapshot effects = c.player != null ? PlayerSnapshot.capture(c.player, false) : null;
        // -1 marks an absent effect, since amplifiers start at 0.
        int speedAmp = effects != null && effects.speed() ? effects.speedAmplifier() : -1;
        int slownessAmp = effects != null && effects.slowness() ? effects.slownessAmplifier() : -1;
        int jumpAmp = effects != null && effects.jumpBoost() ? effects.jumpBoostAmplifier() : -1;
        boolean slowFalling = effects != null && effects.slowFalling();
        // A non-positive speed in the context falls back to the base speed.
        double moveSpeed = DeviationCalculator.effectSpeed(c.movementSpeed > 0.0D ? c.movementSpeed
                : MovementPhysics2.MOVEMENT_SPEED_BASE, speedAmp, slownessAmp);
        double inputScale = c.usingItem ? DeviationCalculator.ITEM_USE_SLOWDOWN : 1.0D;
        int depthStrider = water ? MovementBoosts.depthStrider(c.player) : 0;
        // Null when the blocks of the move are unknown; the steps then ignore collisions.
        PlayerWorldView world = knownWorld(c);
        double height = c.sneaking ? profile.sneakedHeight : profile.playerHeight;

        for (MovementSnapshot start : starts) {
            double[] carried = water ? carryInWater(profile, start, depthStrider)
                    : carry(profile, start, c.onGround, env.slipperiness, slowFalling);
            stepInputs(out, c, profile, start, carried, water, env, moveSpeed, inputScale, jumpAmp, slowFalling,
                    depthStrider, world, height);
            // Climbing candidates are added beside the plain ones, not in place of them.
            if (env.onClimbable && !water) {
                // Pushing into a ladder or jumping on it lifts the player at the climbing speed.
                double up = profile.climbUpSpeed(env.feet == Material.SCAFFOLDING, env.feet == Material.VINE);
                // Horizontal carry is kept; the vertical becomes the climb speed after the
                // end-of-tick update.
                double[] climb = {carried[0], profile.endOfTickVertical(up, true, false), carried[2]};
                stepInputs(out, c, profile, start, climb, false, env, moveSpeed, inputScale, jumpAmp, slowFalling,
                        depthStrider, world, height);
            }
        }
        // Without both ends of the move the candidates keep branch order.
        if (c.from != null && c.to != null) {
            double tx = c.to.getX() - c.from.getX();
            double ty = c.to.getY() - c.from.getY();
            double tz = c.to.getZ() - c.from.getZ();
            // Jump Boost adds 0.1 per level; amplifier 1 gives jumpMotion + 0.2.
            double jumpVy = profile.jumpMotion + (jumpAmp >= 0 ? 0.1D * (jumpAmp + 1) : 0.0D);
            out.sort(Comparator.comparingDouble(s -> rank(s, tx, ty, tz, jumpVy, profile)));
        }
        // Sorting comes first, so the trim keeps the candidates closest to the move.
        int limit = Math.max(maxCandidates, c.expandedCandidateLimit);
        if (out.size() > limit) {
            out.subList(limit, out.size()).clear();
        }
        return out;
    }

    /** The seed varied by each strategy in turn, trimmed to the context's maxStarts unless deferred. */
    private List<MovementSnapshot> branches(MovementContext ctx, MovementSnapshot seed) {
        List<MovementSnapshot> starts = new ArrayList<>();
        MovementSnapshot first = new MovementSnapshot();
        first.copyFrom(seed);
        starts.add(first);
        for (BranchStrategy strategy : strategies) {
            List<MovementSnapshot> next = new ArrayList<>();
            for (MovementSnapshot start : starts) {
                strategy.branch(ctx, start, next);
            }
            // A strategy that defers keeps all its starts; otherwise the first maxStarts are kept,
            // and 0 or less keeps all.
            if (!strategy.deferTruncation() && ctx != null && ctx.maxStarts > 0 && next.size() > ctx.maxStarts) {
                next.subList(ctx.maxStarts, next.size()).clear();
            }
            starts = next;
        }
        return starts;
    }

    /** Steps one branch, from the velocity it carries into the tick, with the nine inputs (and a swim-up stroke in water). */
    private void stepInputs(List<MovementSnapshot> out, MovementContext c, FluidPhysics profile, MovementSnapshot start,
                            double[] carried, boolean water, DeviationReporter.BlockEnvironment env, double moveSpeed,
                            double inputScale, int jumpAmp, boolean slowFalling, int depthStrider,
                            PlayerWorldView world, double height) {
        for (int forward = -1; forward <= 1; forward++) {
            for (int strafe = -1; strafe <= 1; strafe++) {
                // Sprint holds only with forward input.
                boolean sprint = start.sprint && forward > 0;
                if (water) {
                    // Two water candidates per input, without and with the swim-up stroke.
                    for (int up = 0; up < 2; up++) {
                        DeviationCalculator.SimulatedStep s = DeviationCalculator.simulateWater(profile, carried[0],
                                carried[1], carried[2], forward, strafe, start.yaw, up == 1, c.onGround,
                                depthStrider);
                        out.add(candidate(start, sprint, s));
                    }
                    continue;
                }
                // A jump branch exists only where JumpBranch found ground (the context's or the data's).
                boolean ground = c.onGround || start.jump;
                DeviationCalculator.SimulatedStep s = DeviationCalculator.simulate(profile, carried[0], carried[1],
                        carried[2], forward, strafe, start.yaw, start.jump && jumpImpulse, ground, start.sneak, sprint,
                        env.slipperiness, moveSpeed, inputScale, jumpAmp, slowFalling, env.onClimbable, ground,
                        world, start.posX, start.posY, start.posZ, height);
                out.add(candidate(start, sprint, s));
            }
        }
    }

    private static MovementSnapshot candidate(MovementSnapshot start, boolean sprint, DeviationCalculator.SimulatedStep s) {
        MovementSnapshot next = new MovementSnapshot();
        next.copyFrom(start);
        next.sprint = sprint;
        next.velX = s.dx;
        next.velY = s.dy;
        next.velZ = s.dz;
        // The candidate's position is the start plus this tick's move.
        next.posX = start.posX + s.dx;
        next.posY = start.posY + s.dy;
        next.posZ = start.posZ + s.dz;
        return next;
    }

    /**
     * The velocity the previous move carries into this tick: ground friction when that move began
     * on the ground (it ends there without falling, or it is the jump itself), air friction
     * otherwise, then gravity and drag.
     */
    private static double[] carry(FluidPhysics p, MovementSnapshot prev, boolean onGround, double slipperiness,
                                  boolean slowFalling) {
        // On ground: the previous move did not fall. In air: it rose at least jumpMotion - 0.001,
        // so it was the jump tick.
        boolean startedOnGround = onGround ? prev.velY > -PhysicsMath.POSITION_EPSILON
                : prev.velY >= p.jumpMotion - JUMP_EPSILON;
        // E.g. slipperiness 0.6 with an air drag of 0.91 keeps 0.546 of the horizontal speed.
        double friction = startedOnGround ? slipperiness * p.airDragXZ : p.airDragXZ;
        return new double[]{prev.velX * friction, p.endOfTickVertical(prev.velY, true, slowFalling), prev.velZ * friction};
    }

    private static double[] carryInWater(FluidPhysics p, MovementSnapshot prev, int depthStrider) {
        double drag = DeviationCalculator.waterDrag(p, depthStrider);
        // Depth Strider changes only the horizontal drag; the vertical uses the plain water drag,
        // then water gravity.
        return new double[]{prev.velX * drag, prev.velY * p.waterDrag - DeviationCalculator.waterGravity(p), prev.velZ * drag};
    }

    /** Distance from the target move; jump branches left without their impulse are ranked as if they had it. */
    private double rank(MovementSnapshot s, double tx, double ty, double tz, double jumpVy, FluidPhysics p) {
        double vx = s.velX;
        double vy = s.velY;
        double vz = s.velZ;
        // Only jump branches whose impulse the caller adds get it here, so they rank against the
        // real move.
        if (s.jump && !jumpImpulse) {
            vy = jumpVy;
            if (s.sprint) {
                double rad = Math.toRadians(s.yaw);
                vx -= Math.sin(rad) * p.sprintJumpBoost;
                vz += Math.cos(rad) * p.sprintJumpBoost;
            }
        }
        // Horizontal distance plus vertical gap; e.g. target (0.2, 0, 0) against (0.1, 0.1, 0)
        // ranks 0.1 + 0.1 = 0.2.
        return Math.hypot(tx - vx, tz - vz) + Math.abs(ty - vy);
    }

    /** The player's world view when it knows the blocks of this move, else null (no collisions). */
    private static PlayerWorldView knownWorld(MovementContext c) {
        if (c.world == null || c.from == null) {
            return null;
        }
        // Without a target only the start column is checked.
        Location to = c.to != null ? c.to : c.from;
        return c.world.isKnownMovement(c.from.getBlockX(), c.from.getBlockZ(), to.getBlockX(), to.getBlockZ())
                ? c.world : null;
    }
}
