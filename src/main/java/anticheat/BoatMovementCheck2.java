package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.alpha.novaac.Main;
import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;

public final class BoatMovementCheck2 extends Check2 {


    private static final CandidateSearcher fluidSearch = CandidateSearcher.createWithFluidAndWeb(true);

    private static final String primaryBufferKey = new String(decodeXorString(""), StandardCharsets.UTF_8);

    private static final String uncertaintyBufferKey = new String(decodeXorString(""), StandardCharsets.UTF_8);

    private static final double MIN_SURFACE_DY = 0.04;

    private static final double SLOW_LIQUID_MIN_H = 0.18;

    private static final double BASE_UNCERTAINTY = 0.085;

    private static final double HALF_BLOCK_DY = 0.5;

    private static final double DY_RESIDUAL_WEIGHT = 0.6;

    private static final double HALF_STEP = 0.5;
    private static final double SUBMERGED_BUFFER_STEP = 0.4;
    private static final double LOW_BUFFER_STEP = 0.3;
    private static final double MEDIUM_BUFFER_STEP = 0.5;
    private static final double HOP_BASE_ADD = 0.85;

    private static final double HIGH_BUFFER_ALERT = 4.0;

    private static final double FULL_BUFFER_DECAY = 1.5;

    private static final double SHORT_EXCESS_LIMIT = 0.08;

    private static final double NEAR_SURFACE_SPEED = 0.15;

    private static final double WALK_ADD_HIGH = 1.1;

    private static final double STRONG_BUFFER_STEP = 1.6;

    private static final double LARGE_BUFFER_STEP = 2.4;


    private static final double UNIT_BUFFER_STEP = 1.0;
    private int vulcanImpulseCount;


    private int lastLiquidTick = Integer.MIN_VALUE;

    private static final int SUBMERGE_TICK_LIMIT = 15;
    private static final double MIN_EXCESS = 0.02;
    private static final double MIN_SURFACE_EPSILON = 0.01;
    private static final double NEAR_WALL_SPEED = 0.15;
    private static final double STEADY_SPEED_LIMIT = 0.85;
    private static final double SMALL_DY_EPSILON = 0.05;
    private static final int EXPANDED_CANDIDATE_LIMIT = 24;
    /** The alert name of the water check, a suspect verdict's weight as a signal, and reaches. */
    private static final String JESUS = "Jesus";
    private static final double SUSPECT_SIGNAL = 0.25;
    private static final double HALF_WIDTH = 0.3;
    /** How far under the feet a fluid still counts as the one walked on. */
    private static final double BELOW_FEET = 0.2;
    private static final double BOAT_REACH = 1.5;
    /** Vanilla swimming pulls the motion toward the look's height by this share a tick, more diving. */
    private static final double SWIM_PULL = 0.06;
    private static final double SWIM_DIVE_PULL = 0.085;




    public BoatMovementCheck2(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decodeXorString(""), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decodeXorString(""), StandardCharsets.UTF_8);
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
    public boolean experimental() {
        return false;
    }

    @Override
    public void onPostPrediction(PredictionContext ctx) {
        if (ctx == null) return;
        if (data == null) return;

        if (plugin() == null
                || !plugin().isCheckEnabled(new String(decodeXorString(""), StandardCharsets.UTF_8), new String(decodeXorString(""), StandardCharsets.UTF_8))
                && !plugin().isCheckEnabled(new String(decodeXorString(""), StandardCharsets.UTF_8), new String(decodeXorString(""), StandardCharsets.UTF_8))) {
            return;
        }

        if (!SimulationGate.simulationAllowed(plugin())) {
            return;
        }

        Player player = player();
        if (player == null || !player.isOnline()) {
            return;
        }

        if (data.isGeyserExempt()) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            return;
        }

        Location directFrom = ctx.before() != null && ctx.before().initialized
                ? new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z) : null;
        Location directTo = ctx.input() != null
                ? new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z()) : null;
        if (directFrom != null && directTo != null) {
            checkMovement(player, directFrom, directTo, ctx);
        }

        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isInsideVehicle()
                || isBoatExempt(player, directFrom, directTo)) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.6);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            return;
        }
        if (player.isGliding() || player.isRiptiding() || player.isFlying() || player.getAllowFlight()) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.5);
            return;
        }

        if (data.isLagSpiking()) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), SUBMERGED_BUFFER_STEP);
            return;
        }
        if (data.isVelocityExempt() && data.getTicksSinceVelocity() < 4) return;
        if (data.getTimeSinceTeleport() < 60L) return;

        if (player.hasPotionEffect(PotionEffectType.LEVITATION)
                || player.hasPotionEffect(PotionEffectType.SLOW_FALLING)
                || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.5);
            return;
        }

        org.bukkit.Location from = null;
        org.bukkit.Location to = null;

        if (ctx.before() != null && ctx.before().initialized) {
            from = new org.bukkit.Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }

        if (ctx.input() != null) {
            to = new org.bukkit.Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }

        if (from == null || to == null) return;

        if (isBoatExempt(player, from, to)) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), UNIT_BUFFER_STEP);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), UNIT_BUFFER_STEP);
            return;
        }

        Boolean nearFluid = checkLiquidTransition(from, to, player);
        if (nearFluid == null) return;

        if (!nearFluid) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), LOW_BUFFER_STEP);
            return;
        }

        double clientDx = ctx.clientDx();
        double clientDy = ctx.clientDy();
        double clientDz = ctx.clientDz();
        double clientH = Math.hypot(clientDx, clientDz);

        boolean submergedDescent = player.isInWater() && clientDy <= -SHORT_EXCESS_LIMIT;
        if (submergedDescent) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 1.2);
            recordJesusVerdict(true);
            return;
        }

        boolean swimPacketSeen = player.isSwimming() || data.isLastKnownSwimming();
        boolean swimming = swimPacketSeen && player.isInWater();
        boolean clientGround = ctx.input() != null && ctx.input().onGround();
        boolean noSolid = !isGroundSupported(from) && !isGroundSupported(to);

        boolean meaningfulWalk = clientH >= 0.16;
        boolean onLiquidSurface = nearFluid && noSolid && !swimming;
        boolean stableSurfaceMotion = onLiquidSurface && meaningfulWalk && Math.abs(clientDy) <= 0.22
                && data.getPing() <= 350 && data.getPingVariance() <= 120.0;
        long now = System.currentTimeMillis();
        int packetAlternation = data.getRecentJesusGroundFlipStreak(now);
        boolean directSurfaceSignature = onLiquidSurface && meaningfulWalk && Math.abs(clientDy) <= 0.22
                && (packetAlternation >= 2 || clientGround || player.isInWater());
        if (directSurfaceSignature) {
            double directAdd = packetAlternation >= 4 ? 1.2 : 0.9;
            data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), directAdd);
            if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= 4.5) {
                plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                        String.format(new String(decodeXorString(""), StandardCharsets.UTF_8), clientH, clientDy, packetAlternation, clientGround), null);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HALF_STEP);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
                recordJesusVerdict(false);
                return;
            }
        } else {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.55);
        }
        if (stableSurfaceMotion && packetAlternation >= 4) {
            long groundAge = now - data.getLastJesusGroundPacketTime();
            if (groundAge <= 200L) {
                double surfaceStep = packetAlternation >= 7 ? 1.3 : UNIT_BUFFER_STEP;
                data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), surfaceStep);
                if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= 4.2) {
                    plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                            String.format(new String(decodeXorString(""), StandardCharsets.UTF_8), packetAlternation, clientH, clientDy), null);
                    data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
                    return;
                }
            }
        }


        boolean wurstStyleOffset = Math.abs(clientDy) >= 0.04 && Math.abs(clientDy) <= 0.07;
        boolean wurstJesus = stableSurfaceMotion && clientGround && meaningfulWalk && packetAlternation >= 1;
        if (wurstJesus) {
            double surfaceAdd = wurstStyleOffset ? 1.2 : 0.9;
            data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), surfaceAdd);
            data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), wurstStyleOffset ? 1.1 : 0.8);
            double surfaceThreshold = wurstStyleOffset ? 4.0 : 4.8;
            if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= surfaceThreshold
                    || data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= 4.2) {
                plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                        String.format(new String(decodeXorString(""), StandardCharsets.UTF_8), clientH, clientDy,
                                wurstStyleOffset ? new String(decodeXorString(""), StandardCharsets.UTF_8) : new String(decodeXorString(""), StandardCharsets.UTF_8)), null);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.5);
                rollbackToSolidGround(player, data, from, to);
                return;
            }
        } else {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.7);
        }

        boolean slowLiquidWalk = onLiquidSurface && clientH >= SLOW_LIQUID_MIN_H
                && Math.abs(clientDy) <= 0.12
                && (clientGround || packetAlternation >= 2)
                && data.getPing() <= 350;
        if (slowLiquidWalk) {
            double walkAdd = clientGround ? WALK_ADD_HIGH : HOP_BASE_ADD;
            if (clientH >= 0.24) walkAdd += 0.25;
            if (clientH >= 0.30) walkAdd += 0.20;
            data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), walkAdd);
            if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= 5.2) {
                plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                        String.format(new String(decodeXorString(""), StandardCharsets.UTF_8), clientH, clientDy, clientGround), null);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HALF_STEP);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
                rollbackToSolidGround(player, data, from, to);
                return;
            }
        } else {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.65);
        }

        // Remember the last tick spent at or in fluid to catch upward launches shortly after leaving it
        int currentTick = data.getTickCount();
        if (nearFluid || player.isInWater()) {
            lastLiquidTick = currentTick;
        }
        boolean recentWater = lastLiquidTick != Integer.MIN_VALUE
                && (currentTick - lastLiquidTick) <= 12;
        boolean vulcanImpulse = recentWater && noSolid && clientDy >= 0.55
                && clientDy <= 1.40
                && data.getPing() <= 400
                && !player.isRiptiding()
                && !player.hasPotionEffect(PotionEffectType.LEVITATION)
                && !player.hasPotionEffect(PotionEffectType.JUMP_BOOST);
        if (vulcanImpulse) {
            vulcanImpulseCount++;
            double bounceAdd = 1.35;
            if (clientDy >= 0.70) bounceAdd += 0.85;
            if (clientDy >= 0.90) bounceAdd += 0.75;
            if (vulcanImpulseCount >= 2) bounceAdd += 0.60;
            data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), bounceAdd);
            if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= 3.2
                    || vulcanImpulseCount >= 3) {

                plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                        String.format(new String(decodeXorString(""), StandardCharsets.UTF_8), clientH, clientDy, vulcanImpulseCount), null);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HALF_STEP);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
                vulcanImpulseCount = 0;

                rollbackToSolidGround(player, data, from, to);
                return;
            }
        } else {
            if (clientDy < 0.2) {
                vulcanImpulseCount = 0;
            }
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.45);
        }


        boolean nmsEverHighJump = onLiquidSurface && clientH >= 0.16
                && clientDy >= 0.28 && clientDy <= 0.55
                && data.getPing() <= 350;
        if (nmsEverHighJump) {
            double hopAdd = HOP_BASE_ADD;
            if (clientH >= 0.25) hopAdd += 0.20;
            if (clientGround) hopAdd += 0.15;
            data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), hopAdd);
            if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= 6.5) {
                plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                        String.format(new String(decodeXorString(""), StandardCharsets.UTF_8), clientH, clientDy, clientGround), null);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HALF_STEP);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
                rollbackToSolidGround(player, data, from, to);
                return;
            }
        } else {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.85);
        }
        if (ctx.unprotectedDomain() != Domain.NONE) {
            return;
        }
        if (!ctx.worldKnown()) {
            return;
        }

        FluidPhysics physics = resolvePhysics(player, data);

        MovementContext searchCtx = new MovementContext();
        searchCtx.player = player;
        searchCtx.data = data;
        searchCtx.physics = physics;
        searchCtx.from = from;
        searchCtx.to = to;
        searchCtx.onGround = player.isOnGround();
        searchCtx.inWater = true;
        searchCtx.nearFluidSurface = true;
        searchCtx.swimming = swimming;
        searchCtx.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
        searchCtx.sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        searchCtx.baseYaw = player.getLocation().getYaw();
        searchCtx.fluidSurfaceY = Math.floor(from.getY()) + 1.0;
        searchCtx.expandedCandidateLimit = EXPANDED_CANDIDATE_LIMIT;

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

        List<MovementSnapshot> candidates = new ArrayList<>(fluidSearch.search(searchCtx, seed));

        // Swimming adds pitch-driven vertical candidates with horizontal drag
        if (swimming) {
            float pitch = player.getLocation().getPitch();
            double[] pitchVels = swimPitchVerticalCandidates(pitch, searchCtx.sprinting);
            for (double vy : pitchVels) {
                MovementSnapshot swimCand = new MovementSnapshot();
                swimCand.copyFrom(seed);
                swimCand.velY = vy;
                double drag = 0.80;
                swimCand.velX = seed.velX * drag;
                swimCand.velZ = seed.velZ * drag;
                if (swimCand.branchIdentifier != null) {
                    swimCand.branchIdentifier += "+swim-pitch";
                } else {
                    swimCand.branchIdentifier = new String(decodeXorString(""), StandardCharsets.UTF_8);
                }
                candidates.add(swimCand);
            }
        }

        double bestDev = Double.MAX_VALUE;
        for (MovementSnapshot candidate : candidates) {
            if (candidate == null) continue;
            double dev = Math.hypot(clientDx - candidate.velX, clientDz - candidate.velZ)
                    + Math.abs(clientDy - candidate.velY) * DY_RESIDUAL_WEIGHT;
            if (dev < bestDev) bestDev = dev;
        }

        if (isBoatExempt(player, from, to) || player.isInsideVehicle()) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), FULL_BUFFER_DECAY);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), UNIT_BUFFER_STEP);
            recordJesusVerdict(true);
            return;
        }

        boolean surfaceNegativeSpace = isFloatingMove(from, to, player, clientH, clientDy);
        if (surfaceNegativeSpace) {
            double surfaceAdd = clientH >= 0.095 ? 1.15 : HOP_BASE_ADD;
            data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), surfaceAdd);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.05);
            if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= 3.4) {
                plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                        String.format(new String(decodeXorString(""), StandardCharsets.UTF_8), clientH, clientDy), null);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 5.0);
                data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
                recordJesusVerdict(false);
                return;
            }
        } else {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.7);
        }

        double baseUncertainty = Math.max(0.04,
                data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)));
        if (data.uncertainty() != null) {
            baseUncertainty = Math.max(baseUncertainty, data.uncertainty().horizontal());
            baseUncertainty += data.uncertainty().vertical() * HALF_BLOCK_DY;
        }
        baseUncertainty += swimming ? 0.18 : BASE_UNCERTAINTY;

        if (bestDev <= baseUncertainty) {
            recordJesusVerdict(true);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HALF_BLOCK_DY);
            return;
        }

        Uncertainty facadeUncertainty = new Uncertainty();
        facadeUncertainty.addHorizontal(baseUncertainty, new String(decodeXorString(""), StandardCharsets.UTF_8));
        ResidualSample observedResidual = new ResidualSample(data.getTickCount(), 0L, System.nanoTime(), 0, bestDev,
                0.0, 0.0, 0.0f, 0.0f, 0.0, 0.0, 0.0, searchCtx.onGround, searchCtx.sprinting, searchCtx.sneaking, false,
                data.getPing(), 0, 0L, false, false);
        ResidualSample simulatedResidual = new ResidualSample(data.getTickCount(), 0L, System.nanoTime(), 0, 0.0,
                0.0, 0.0, 0.0f, 0.0f, 0.0, 0.0, 0.0, searchCtx.onGround, searchCtx.sprinting, searchCtx.sneaking, false,
                data.getPing(), 0, 0L, false, false);
        PositionCheck.Verdict facadeResult = PositionCheck.evaluate(observedResidual, simulatedResidual, facadeUncertainty, 0.0,
                new String(decodeXorString(""), StandardCharsets.UTF_8));
        CheckMetrics.recordFacadeShadow(name(), false, facadeResult.insideLegalSpace);
        if (facadeResult.evidence != null) {
            RiskEngine.RiskAction riskAction = RiskEngine.instance().decide(player.getUniqueId().toString(), facadeResult.evidence);
            boolean riskFlagged = riskAction != RiskEngine.RiskAction.NONE && riskAction != RiskEngine.RiskAction.LOG;
            CheckMetrics.recordFacadeShadow("risk." + name(), false, !riskFlagged);
        }

        double excess = bestDev - baseUncertainty;

        if (clientH < MIN_EXCESS && Math.abs(clientDy) < MIN_SURFACE_EPSILON) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), LOW_BUFFER_STEP);
            return;
        }

        boolean trueSwim = player.isSwimming() || data.isLastKnownSwimming();
        if (trueSwim && clientH < 0.12) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), UNIT_BUFFER_STEP);
            recordJesusVerdict(true);
            return;
        }

        boolean noSupport = !isGroundSupported(from) && !isGroundSupported(to);
        if (!noSupport) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), UNIT_BUFFER_STEP);
            recordJesusVerdict(true);
            return;
        }

        // Multi-tick chain search runs only on even ticks
        ChainSearch.SearchResult horizChain = null;
        if ((data.getTickCount() & 1) == 0) {
            searchCtx.budget = data.simulationBudget();
            int chainDepth = Math.min(3, searchCtx.budget.maxDepth());
            horizChain = ChainSearch.searchChain(data, searchCtx, seed, clientDx, clientDy, clientDz, chainDepth);
        }
        if (horizChain != null && horizChain.budgetExhausted) {
            data.incrementBudgetTimeout();
            if (excess < 0.1 && clientH < 0.14) {
                data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), 0.08);
                recordJesusVerdict(true);
                return;
            }
            excess = Math.max(0.0, excess * 0.55);
        } else if (horizChain != null && horizChain.valid && clientH < 0.14) {
            recordJesusVerdict(true);
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HALF_STEP);
            return;
        }

        if (excess < SHORT_EXCESS_LIMIT && clientH < 0.14) {
            data.decrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HALF_STEP);
            recordJesusVerdict(true);
            return;
        }

        recordJesusVerdict(false);

        double add = 0.7 + Math.min(1.4, Math.max(0, excess) * 3.0);
        if (clientH >= 0.16 && Math.abs(clientDy) <= 0.25) add += 0.55;
        if (excess >= 0.20) add += 0.45;
        if (excess >= 0.35) add += 0.55;
        data.incrementBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), add);

        double alertAt = 4.8;
        if (data.getBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8)) >= alertAt) {
            plugin().sendAlert(player, new String(decodeXorString(""), StandardCharsets.UTF_8),
                    String.format(new String(decodeXorString(""), StandardCharsets.UTF_8),
                    bestDev, baseUncertainty, clientH, clientDy), null);
            data.setBuffer(new String(decodeXorString(""), StandardCharsets.UTF_8), HIGH_BUFFER_ALERT / 4.0);
            rollbackToSolidGround(player, data, from, to);
        }
    }

    /**
     * The prediction's view of a move over a fluid: where the physics of the move's predictor let
     * the player sink or swim, a client that holds its height at the surface with nothing under it
     * stands on the fluid. Runs on every move, so it makes its own exemptions first.
     */
    private void checkMovement(Player player, Location from, Location to, PredictionContext ctx) {
        if (PlayerStates.isCreativeOrSpectator(player) || PlayerStates.inVehicle(player) || player.isFlying()
                || player.getAllowFlight() || player.isGliding() || player.isRiptiding() || player.isInWater()
                || data.isTeleportExempt() || data.isVelocityExempt()) {
            return;
        }
        if (!ctx.worldKnown() || ctx.unprotectedDomain() != Domain.NONE) return;
        if (!Boolean.TRUE.equals(checkLiquidTransition(from, to, player)) || isGroundSupported(from)
                || isGroundSupported(to) || isBoatExempt(player, from, to)) {
            data.decrementBuffer(primaryBufferKey, MEDIUM_BUFFER_STEP);
            return;
        }
        double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double held = ctx.clientDy() - ctx.predictedDy() - Math.max(0.0, ctx.toleranceUsed());
        if (held <= MIN_SURFACE_DY || Math.abs(ctx.clientDy()) > SMALL_DY_EPSILON || clientH > STEADY_SPEED_LIMIT) {
            data.decrementBuffer(primaryBufferKey, MEDIUM_BUFFER_STEP);
            return;
        }
        data.incrementBuffer(primaryBufferKey, clientH >= NEAR_SURFACE_SPEED ? LARGE_BUFFER_STEP : STRONG_BUFFER_STEP);
        if (data.getBuffer(primaryBufferKey) >= HIGH_BUFFER_ALERT * 2) {
            plugin().sendAlert(player, JESUS, String.format(Locale.ROOT,
                    "surface hold (dy=%.3f predicted=%.3f h=%.3f)", ctx.clientDy(), ctx.predictedDy(), clientH), null);
            data.setBuffer(primaryBufferKey, HIGH_BUFFER_ALERT / 4.0);
            recordJesusVerdict(false);
        }
    }

    /**
     * Whether the move touches a fluid: water, lava or a bubble column at the feet or just under
     * them, at its start or its end; null when the move cannot be read (no world, or two worlds).
     */
    private Boolean checkLiquidTransition(Location from, Location to, Player player) {
        if (player == null || from == null || to == null || from.getWorld() == null
                || !WorldComparison.sameWorld(from, to)) {
            return null;
        }
        return fluidAt(from, from.getY()) || fluidAt(from, from.getY() - BELOW_FEET)
                || fluidAt(to, to.getY()) || fluidAt(to, to.getY() - BELOW_FEET);
    }

    /** In a vehicle, or a boat at the player or at either end of the move: boats hold players up like blocks. */
    private boolean isBoatExempt(Player player, Location from, Location to) {
        if (PlayerStates.inVehicle(player) || BoatProximity.isNearBoat(player, data)) return true;
        return boatNear(from) || boatNear(to);
    }

    /**
     * Standing on a fluid: fluid right under the feet at both ends of the move, the feet out of it,
     * no block holding them up and a level, steady move, where fluid physics would let them sink.
     */
    private boolean isFloatingMove(Location from, Location to, Player player, double clientH, double clientDy) {
        if (player.isInWater() || player.isSwimming()) return false;
        if (Math.abs(clientDy) > SMALL_DY_EPSILON || clientH > STEADY_SPEED_LIMIT) return false;
        return surfaceUnder(from) && surfaceUnder(to) && !isGroundSupported(from) && !isGroundSupported(to);
    }

    /** A collision top under the footprint at the feet, in the player's view or the server's world. */
    private boolean isGroundSupported(Location at) {
        if (at == null) return false;
        if (BlockSupport.hasSupportBelow(data.getWorldCache(), at.getX(), at.getY(), at.getZ())) return true;
        return BlockSupport.hasSupportBelow(at);
    }

    /**
     * A clean verdict lowers the surface buffer; a suspect one is an alert candidate of the water
     * check, the signal PlayerData's false-positive filter counts.
     */
    private void recordJesusVerdict(boolean legit) {
        if (legit) {
            data.decrementBuffer(primaryBufferKey, LOW_BUFFER_STEP);
            return;
        }
        data.registerSignal("alert-candidate-" + CheckRegistry.normalize(JESUS), SUSPECT_SIGNAL, System.currentTimeMillis());
    }

    /** The movement rules of the player's client; the current ones when unknown. */
    private static FluidPhysics resolvePhysics(Player player, PlayerData data) {
        ClientProfileResolver.ClientProfile profile = ElytraPhysics.profile(player, data);
        return SpeedCheck.selectPhysics(profile == null ? null : profile.physics);
    }

    /** Sets the player back on solid ground from the move's start, where the plug-in's rollbacks are on. */
    private void rollbackToSolidGround(Player player, PlayerData data, Location from, Location to) {
        Main plugin = plugin();
        if (plugin == null || !plugin.isRollbackEnabled() || plugin.getRollbackManager() == null) return;
        plugin.getRollbackManager().teleportToSafeLocation(player, data, from != null ? from : to);
    }

    /**
     * The vertical moves of a swim along the look: swimming pulls the motion toward the look's
     * height, harder when diving, and water drag holds it back; not sprinting, water gravity pulls
     * too. The first stroke from rest and the move where pull and drag balance.
     */
    private static double[] swimPitchVerticalCandidates(float pitch, boolean sprinting) {
        double lookY = -Math.sin(Math.toRadians(pitch));
        double pull = lookY < -0.2 ? SWIM_DIVE_PULL : SWIM_PULL;
        double drag = MovementPhysics2.WATER_DRAG;
        double gravity = sprinting ? 0.0 : DeviationCalculator.waterGravity(FluidPhysics.MODERN);
        double steady = (lookY * pull - (1.0 - pull) * gravity) / (1.0 - drag * (1.0 - pull));
        return new double[] {lookY * pull, steady};
    }

    private boolean fluidAt(Location at, double y) {
        BlockAccess view = data.getWorldCache();
        for (double ox = -HALF_WIDTH; ox <= HALF_WIDTH; ox += 2 * HALF_WIDTH) {
            for (double oz = -HALF_WIDTH; oz <= HALF_WIDTH; oz += 2 * HALF_WIDTH) {
                int bx = (int) Math.floor(at.getX() + ox);
                int by = (int) Math.floor(y);
                int bz = (int) Math.floor(at.getZ() + oz);
                boolean liquid = view != null && view.isKnown(bx, by, bz) ? view.isLiquid(bx, by, bz)
                        : WorldAccess.live(at.getWorld()).isLiquid(bx, by, bz);
                if (liquid) return true;
            }
        }
        return false;
    }

    /** Fluid just under the feet while the feet themselves are out of it. */
    private boolean surfaceUnder(Location at) {
        return at != null && at.getWorld() != null && fluidAt(at, at.getY() - MIN_SURFACE_DY)
                && !fluidAt(at, at.getY() + MIN_SURFACE_EPSILON);
    }

    private static boolean boatNear(Location at) {
        if (at == null || at.getWorld() == null) return false;
        for (Entity entity : at.getWorld().getNearbyEntities(at, BOAT_REACH, BOAT_REACH, BOAT_REACH)) {
            if (entity instanceof Boat) return true;
        }
        return false;
    }

    private static byte[] decodeXorString(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
