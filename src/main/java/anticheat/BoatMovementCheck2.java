package anticheat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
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

        MovementProfile physics = resolvePhysics(player, data);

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

        AxisAccumulator facadeUncertainty = new AxisAccumulator();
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


}
