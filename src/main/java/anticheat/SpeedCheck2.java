package anticheat;

import com.alpha.novaac.Main;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public final class SpeedCheck2 extends Check2 {


    
    // Normal walking/sprinting
    private static final double walkSpeed = 0.295;
    private static final double sprintSpeed = 0.52;
    
    // Legit physics peaks
    private static final double jumpSpeed = 0.55;
    private static final double airSprintSpeed = 0.92;
    private static final double groundRunSpeed = 0.70;
    private static final double sprintJumpSpeed = 1.10;
    private static final double miniHopSpeed = 0.42;
    // Mini-hop pattern bound
    private static final double wurstHopSpeed = 0.38;
    private static final double speedEpsilon = 0.02;
    private static final double baseSlack = 0.08;
    private static final double extremeSpeed = 1.15;

    
    // Timing for client-tick normalization
    private long lastTimestamp = -1L;
    private double tickSpan = 1.0;
    private long lastWallMs = -1L;
    private long lastMovePackets = -1L;
    
    // Consecutive ticks of sustained speed above the ground expectation
    private int sustainCount = 0;
    private static final int candidateLimit = 24;
    private static final CandidateSearcher groundAirSearch = CandidateSearcher.createGroundAir(true);
    
    public SpeedCheck2(PlayerData data) {
        super(data);
    }
    
    @Override
    public String name() {
        return new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8);
    }
    
    @Override
    public String category() {
        return new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8);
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
        // Tick-normalize: scale speed to client tick length so burst ticks
        // are not compared to 20TPS caps.
        double span = computeSpanTicks(ctx);
        this.tickSpan = span;

        evaluateSpeed(ctx);
        this.runSpeedCheck(ctx);
    }

    /** Time since the last evaluated movement, in client ticks; -1 for long gaps. */
    private double computeSpanTicks(PredictionContext ctx) {
        long now = (ctx != null && ctx.input() != null)
                ? ctx.input().timestampPacket() : System.currentTimeMillis();
        long gap = (lastTimestamp > 0L) ? (now - lastTimestamp) : 50L;
        lastTimestamp = now;
        if (gap < 1L) gap = 1L;
        if (gap > 900L) return -1.0;
        return Math.max(1.0, gap / 50.0);
    }

    private void runSpeedCheck(PredictionContext ctx) {
        if (plugin() == null || this.data == null) return;
        if (!plugin().isCheckEnabled(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8))) return;
        if (this.tickSpan < 0 || this.tickSpan > 1.5) {
            return;
        }

        Player player = this.player();
        MovementProcessor processor = plugin().getMovementProcessor();
        if (player != null && processor != null) {
            Location from = null;
            Location to = null;
            Vector motion = null;
            boolean onGround = false;
            org.bukkit.event.player.PlayerMoveEvent event = null;
            
            if (ctx != null && ctx.before() != null && ctx.before().initialized && ctx.after() != null && ctx.after().initialized) {
                HistorySnapshot before = ctx.beforeRef();
                HistorySnapshot after = ctx.afterRef();
                org.bukkit.World world = player.getWorld();
                from = new Location(world, before.x, before.y, before.z, before.yaw, before.pitch);
                to = new Location(world, after.x, after.y, after.z, after.yaw, after.pitch);
                double dx = ctx.clientDx();
                double dy = ctx.clientDy();
                double dz = ctx.clientDz();
                if (Math.abs(dx) < 1.0E-9 && Math.abs(dy) < 1.0E-9 && Math.abs(dz) < 1.0E-9) {
                    dx = after.x - before.x;
                    dy = after.y - before.y;
                    dz = after.z - before.z;
                }
                motion = new Vector(dx, dy, dz);
                onGround = after.onGround;
            }
            
            if (from == null || to == null || motion == null) {
                MoveFrame lastFrame = this.data.lastMoveFrame();
                if (lastFrame != null && !lastFrame.lowTps && lastFrame.to != null && lastFrame.motion != null) {
                    to = lastFrame.to;
                    motion = lastFrame.motion;
                    from = lastFrame.from;
                    if (from == null && ctx != null && ctx.before() != null && ctx.before().initialized) {
                        from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                    }
                    if (from == null) {
                        from = to.clone().subtract(motion.getX(), motion.getY(), motion.getZ());
                    }
                    onGround = lastFrame.serverGround;
                    event = lastFrame.event;
                } else {
                    return;
                }
            }
            
            double hSpeed = Math.hypot(motion.getX(), motion.getZ());
            processor.handleSpeedCheck(
                    player,
                    this.data,
                    motion,
                    hSpeed,
                    from,
                    to,
                    onGround,
                    event
            );
        }
    }
    
    private void evaluateSpeed(PredictionContext ctx) {
        if (ctx == null) return;
        
        if (this.data == null) return;
        
        if (plugin() == null) return;
        
        // Unprotected domain or unknown world: reset confirmation and skip
        if (ctx.unprotectedDomain() != Domain.NONE) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }
        if (!ctx.worldKnown()) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }
        
        boolean simReady = this.data.getSimTicks() > 2 && this.data.isSimValid();
        if (this.data.isVelocityExempt() || this.data.isLagSpiking()) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.4);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        if (this.data.isTeleportExempt()) {
            if (this.data.getTeleportExemptionTicks() > 2) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.2);
                return;
            }
        }
        
        // Anchor-frozen with a pending setback: decay and skip.
        if (this.data.isAnchorFrozen()) {
            if (this.data.hasSetbackPending()) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.15);
                return;
            }
        }
        int ping = this.data.getPing();
        if (ping > 250) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.3);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }
        
        // A positive cooldown buffer is stepped down and this tick skipped
        double buffer = this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8));
        if (buffer > 0) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), Math.max(0, this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) - 1.0));
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }
        
        if (this.data.isTeleportSettling() || this.data.getTimeSinceTeleport() < 750L || this.data.getTicksSinceVelocity() < 2) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.55);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        // Bursty packet cadence widens the attainable distance: span = max(tick, wall, packets).
        double spanTicks = tickSpan;
        if (spanTicks < 0.0) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.4);
            return;
        }
        long nowWallMs = System.currentTimeMillis();
        double wallSpan = lastWallMs > 0 ? Math.max(1.0, (nowWallMs - lastWallMs) / 50.0) : 1.0;
        lastWallMs = nowWallMs;
        long movePackets = this.data.getMovePackets();
        double packetSpan = lastMovePackets < 0 ? 1.0 : Math.max(1.0, movePackets - lastMovePackets);
        lastMovePackets = movePackets;
        spanTicks = Math.max(spanTicks, Math.max(wallSpan, packetSpan));
        if (spanTicks > 8.0) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.6);
            return;
        }

        Player player = this.player();
        if (player == null) return;

        double clientH = Math.hypot(ctx.clientDx(), ctx.clientDz());
        double predH = Math.hypot(ctx.predictedDx(), ctx.predictedDz());

        // Per-tick speed: scale for bursts that encode multiple ticks in one event.
        if (spanTicks > 1.2) {
            clientH /= spanTicks;
            predH /= spanTicks;
        }

        if (player.isRiptiding() || player.isGliding() || player.isFlying()) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        long nowMs = System.currentTimeMillis();
        long elytraLand = this.data.getElytraLandingTime();
        long lastGlide = this.data.getLastGlideTime();
        boolean recentElytra = (elytraLand > 0L && nowMs - elytraLand < 2500L)
                || (lastGlide > 0L && nowMs - lastGlide < 2500L);
        if (recentElytra) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.8);
            return;
        }

        if (PlayerStates.inVehicle(player)) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        if (clientH < 0.04) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        double effectMul = MovementEffects2.movementSpeedMultiplier(player);
        double effectUnc = MovementEffects2.horizontalUncertainty(player);
        double jumpBoostH = MovementEffects2.jumpHorizontalBoost(player);
        double potionBonus = Math.max(0, (effectMul - 1.0) * walkSpeed) + jumpBoostH;

        boolean flatGround = MovementExplainer.isApplicable(ctx, player, this.data);
        boolean miniHopContext = isMiniHopContext(ctx, player, this.data);
        
        double tol = Math.min(0.12, Math.max(0.04, ctx.toleranceUsed() + Math.max(0, this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8))) * 0.2));
        
        boolean simExplained = simReady && isPredictionUsable(clientH, predH, ctx) && clientH <= predH + tol;
        
        Location stepFrom = ctx.beforeRef() != null && ctx.beforeRef().initialized ? new Location(player.getWorld(), ctx.beforeRef().x, ctx.beforeRef().y, ctx.beforeRef().z) : null;
        Location stepTo = ctx.afterRef() != null && ctx.afterRef().initialized ? new Location(player.getWorld(), ctx.afterRef().x, ctx.afterRef().y, ctx.afterRef().z) : null;
        boolean stepVerified = StepVerifier.isVerifiedStep(
            this.data, stepFrom, stepTo,
            ctx.clientDx(), ctx.clientDy(), ctx.clientDz(),
            ctx.beforeRef() != null && ctx.beforeRef().onGround,
            ctx.afterRef() != null && ctx.afterRef().onGround
        );

        // Small upward step with modest horizontal motion
        boolean microStep = isMicroStep(ctx, stepVerified);

        boolean miniHopLike = miniHopContext;
        
        boolean airborne = !miniHopLike && !microStep && (!player.isOnGround() || this.data.getAirTicks() > 3);
        boolean recentLanding = this.data.getGroundTicks() > 0 && this.data.getGroundTicks() <= 3;

        boolean climbTransition = isClimbTransition(player, this.data, ctx);
        boolean committedFreeFall = isCommittedFreeFall(player, this.data, ctx);
        if (climbTransition) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.55);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        if (committedFreeFall) {
            double prevHorizontal = 0.0;
            if (this.data.getLastMotion() != null) {
                prevHorizontal = Math.hypot(this.data.getLastMotion().getX(), this.data.getLastMotion().getZ());
            }
            // Clamp against the larger of last motion and simulated momentum.
            double simMomentumH = Math.hypot(this.data.getSimVelX(), this.data.getSimVelZ());
            double freeFallMomentum = Math.min(0.70, Math.max(0.0, Math.max(prevHorizontal, simMomentumH)) + 0.07);
            if (clientH <= freeFallMomentum) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.65);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                return;
            }
        }

        boolean speedContext = flatGround || miniHopContext || airborne || clientH > 0.28;

        // Verified/micro step relief is added to the caps, not subtracted from clientH.
        double stepRelief = stepVerified ? 0.12 : (microStep ? 0.10 : 0.0);

        double jumpRelief = 0.0;
        if (airborne || recentLanding) {
            int air = this.data.getAirTicks();
            if (air <= 12) {
                jumpRelief = 0.18 + Math.min(0.12, effectUnc);
            }
        }

        double hardCap = (airborne ? jumpSpeed : walkSpeed) * effectMul + jumpBoostH
                + jumpRelief + 0.06 + 0.08 + stepRelief + effectUnc;

        double blatantCap;
        if (airborne || recentLanding) {
            blatantCap = airSprintSpeed * effectMul + jumpBoostH + stepRelief
                    + effectUnc + 0.06;
        } else {
            blatantCap = sprintSpeed * effectMul + jumpBoostH + stepRelief
                    + effectUnc + 0.04 + (effectMul > 1.2 ? 0.06 * (effectMul - 1.0) : 0.0);
        }

        double extremeCap = extremeSpeed * effectMul + jumpBoostH + effectUnc;

        double miniHopCap = miniHopSpeed * effectMul + jumpBoostH + effectUnc;

        long sincePlaceSp = System.currentTimeMillis() - this.data.getLastBlockPlace();
        if (sincePlaceSp < 700L) {
            hardCap += 0.08;
            blatantCap += 0.10;
            extremeCap += 0.12;
        }

        boolean lagOrTpsSpike = this.data.isLagSpiking()
                || this.data.isConnectionUnstable()
                || (plugin().getTpsMonitor() != null
                        && (plugin().getTpsMonitor().getCurrentTPS() < 18.5
                                || plugin().getTpsMonitor().hadRecentStall(2000L)));

        // Early sprint-jump ticks and lag widen the extreme cap.
        int airForSpeed = this.data.getAirTicks();
        boolean earlySprintJump = player.isSprinting() && airForSpeed >= 1 && airForSpeed <= 10
                && ctx.clientDy() > -0.35;
        double effectiveExtreme = extremeCap + (earlySprintJump ? 0.55 : 0.0)
                + (lagOrTpsSpike ? 0.85 : 0.0);

        if (speedContext && clientH >= effectiveExtreme && spanTicks <= 1.15
                && sincePlaceSp >= 900L && this.data.getTimeSinceTeleport() >= 200L
                && !lagOrTpsSpike) {
            // Early sprint-jump arcs get a short debounce before alerting.
            if (earlySprintJump && clientH < effectiveExtreme + 0.40) {
                this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.0);
                if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) < 2.0) {
                    this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.15);
                    return;
                }
            } else {
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            }
            plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, effectiveExtreme), null);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.3);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }
        this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
        
        boolean headHitNear = isCeilingNear(player);
        boolean jumpBurstWindow = this.data.getJumpTicks() > 0 && this.data.getJumpTicks() < 16;
        boolean legitHeadHitBoost = headHitNear && (player.isSprinting() || jumpBurstWindow)
                && this.data.getAirTicks() <= 14;
        if (legitHeadHitBoost || (jumpBurstWindow && player.isSprinting() && this.data.getAirTicks() <= 12)) {
            // Head-hit or recent sprint-jump impulse widens the caps.
            blatantCap += 0.12;
            hardCap += 0.08;
            miniHopCap += 0.10;
        }

        if (speedContext && clientH >= blatantCap && sincePlaceSp >= 900L) {
            double need = (legitHeadHitBoost || jumpBurstWindow) ? 4.5 : 2.5;
            double over = clientH - blatantCap;
            if (legitHeadHitBoost && over < 0.10) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.35);
            } else {
                this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), legitHeadHitBoost ? 0.85 : 2.0);
                if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= need
                        || (over >= 0.18 && !legitHeadHitBoost && !jumpBurstWindow)) {
                    plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, blatantCap), null);
                    this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.9);
                    this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                    if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                        Location pin = this.data.getPersistentRollbackLocation();
                        if (pin == null) pin = player.getLocation();
                        plugin().getRollbackManager().teleportToSafeLocation(player, this.data, pin, 2);
                    }
                    return;
                }
            }
        } else if (speedContext && clientH >= blatantCap && sincePlaceSp < 900L) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.25);
        } else if (miniHopContext && !simExplained && !microStep && clientH >= miniHopCap) {
            // Jump-boosted horizontal above the mini-hop cap — buffered
            double mhCap = miniHopCap + (this.data.getAirTicks() == 0 ? 0.08 : 0.0);
            if (clientH < mhCap) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.35);
            } else {
                this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.2);
                if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 2.8
                        && clientH >= mhCap + 0.06) {
                plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                    String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, mhCap, this.data.getAirTicks()), null);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.9);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null && clientH >= 0.55) {
                    Location pin = this.data.getPersistentRollbackLocation();
                    if (pin == null) pin = player.getLocation();
                    plugin().getRollbackManager().teleportToSafeLocation(player, this.data, pin, 2);
                }
                return;
                }
            }
        } else if (microStep) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.45);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
        }

        // Mini-hop and ground-run patterns without a legitimate jump or head-hit.
        double dy = ctx.clientDy();
        boolean onIce = isOnIce(player);
        boolean ceilingNear = headHitNear;
        boolean recentJump = this.data.getJumpTicks() > 0 && this.data.getJumpTicks() < 16;
        boolean legitJumpOrHeadHit = (recentJump && player.isSprinting())
                || (ceilingNear && (player.isSprinting() || recentJump) && this.data.getAirTicks() <= 14)
                || ((dy >= 0.15 && dy <= 0.45) && this.data.getAirTicks() <= 6 && player.isSprinting());
        boolean wurstMiniHop = !onIce && !simExplained && !legitJumpOrHeadHit
                && (player.isOnGround() || this.data.getAirTicks() <= 3)
                && dy > 0.05 && dy < 0.18 && clientH >= wurstHopSpeed * effectMul + 0.02;
        boolean wurstGroundRun = !onIce && !simExplained && !legitJumpOrHeadHit
                && (player.isOnGround() || this.data.getAirTicks() <= 2)
                && clientH >= 0.4 * effectMul + jumpBoostH && clientH <= groundRunSpeed * effectMul + 0.08
                && Math.abs(dy) < 0.22 && !(dy >= 0.12 && recentJump);

        if (wurstMiniHop || wurstGroundRun) {
            double add = wurstMiniHop ? 2.0 : 1.4;
            if (clientH >= 0.50 * effectMul) add += 0.5;
            if (clientH >= 0.58 * effectMul) add += 0.7;
            this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), add);
            this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), add * 0.85);
            double needSpeed = 3.2;
            double needWurst = 3.5;
            if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= needSpeed
                    || this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= needWurst) {
                String tag = wurstMiniHop
                        ? new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)
                        : new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8);
                plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                    String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), tag, clientH, dy, this.data.getAirTicks()), null);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.85);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.9);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null && clientH >= 0.55) {
                    Location pin = this.data.getPersistentRollbackLocation();
                    if (pin == null) pin = player.getLocation();
                    plugin().getRollbackManager().teleportToSafeLocation(player, this.data, pin, 2);
                }
                return;
            }
        } else {
            if (legitJumpOrHeadHit) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.8);
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.4);
            } else {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.45);
            }
        }

        long sincePlaceHard = System.currentTimeMillis() - this.data.getLastBlockPlace();
        if ((flatGround || miniHopLike) && this.data.getAirTicks() <= 2 && clientH > hardCap + 0.03
                && !simExplained && this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 1.0
                && sincePlaceHard >= 700L && !this.data.wasRecentlyDamaged()) {
            this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.35);
            if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 2.0) {
                plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                    String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, hardCap), null);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.7);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                return;
            }
        }

        long sincePlaceBoost = System.currentTimeMillis() - this.data.getLastBlockPlace();
        double groundBoostFloor = 0.46 * effectMul + jumpBoostH;
        if (!airborne && this.data.getAirTicks() <= 2 && clientH >= groundBoostFloor && !simExplained
                && sincePlaceBoost >= 700L) {
            boolean jumpTakeoff = dy > 0.15 && this.data.getAirTicks() <= 8;
            boolean recentJumpGb = this.data.getJumpTicks() > 0 && this.data.getJumpTicks() < 16;
            boolean headHitGb = headHitNear;
            if (jumpTakeoff || recentJumpGb || headHitGb) {
                // Jump or head-hit impulse — not a flat-ground boost
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.55);
            } else if (clientH >= 0.72 * effectMul + jumpBoostH) {
                this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.5);
                if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 3.5) {
                    plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                                clientH, groundBoostFloor), null);
                    this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.6);
                    this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                    return;
                }
            } else {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            }
        } else if (sincePlaceBoost < 700L) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.3);
        }

        if (!player.isGliding() && !player.isRiptiding() && clientH >= sprintJumpSpeed * effectMul + jumpBoostH) {
            this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.7);
            if (clientH >= 0.58 * effectMul + jumpBoostH) {
                this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.2);
            }
            if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 2.0) {
                plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                    String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, ctx.clientDx(), ctx.clientDz()), null);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                return;
            }
        } else {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.55);
        }
        
        double absCap;
        if (player.isOnGround() && this.data.getAirTicks() == 0) {
            absCap = walkSpeed + potionBonus + 0.12 + stepRelief;
        } else {
            absCap = jumpSpeed + potionBonus + 0.18 + stepRelief;
        }
        
        if (!simReady) {
            if (clientH >= blatantCap) {
                this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 2.0);
                if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 1.0) {
                    plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, blatantCap), null);
                    this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.4);
                }
            } else if (clientH > absCap + 0.02) {
                this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.2);
                if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 1.5) {
                    plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                        String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, absCap), null);
                    this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
                }
            } else {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.3);
            }
            return;
        }
        
        // Simulation is active: when the prediction is unusable, fall back to
        // the searched candidate envelope with a floor.
        boolean predUsable = isPredictionUsable(clientH, predH, ctx);
        if (!predUsable) {
            double upperEnvelope = maxSearchedHorizontal(ctx, player);
            double envelopeFloor = Math.max(absCap * 0.92, 0.28025);
            if (!Double.isInfinite(upperEnvelope) && upperEnvelope >= envelopeFloor) {
                predH = Math.max(upperEnvelope, envelopeFloor);
            } else {
                predH = Math.max(predH, envelopeFloor);
            }
        }

        if (MovementExplainer.isApplicable(ctx, player, this.data)) {
            handleResidual(ctx, player, clientH, predH, predUsable);
            return;
        }

        this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);

        double effTol = Math.max(0.0, ctx.toleranceUsed())
                + Math.max(0.0, this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)))
                        * 0.2;
        
        double jumpBonus = 0.0;
        if (!player.isOnGround() || this.data.getAirTicks() > 0) {
            jumpBonus += 0.08;
        }
        if (player.isSprinting()) {
            jumpBonus += 0.03;
        }
        if (this.data.getAirTicks() > 0 && this.data.getAirTicks() <= 16) {
            jumpBonus += 0.08;
        }
        if (this.data.getAirTicks() > 0 && this.data.getAirTicks() <= 6) {
            jumpBonus += 0.06;
        }

        double slack = Math.min(0.25, Math.max(0.04, effTol) + jumpBonus);
        if (player.isOnGround() && this.data.getAirTicks() == 0) {
            if (clientH <= walkSpeed + slack) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                return;
            }
        }

        double absCapUse = absCap;
        int airAbs = this.data.getAirTicks();
        if (player.isSprinting() && airAbs >= 1 && airAbs <= 12) {
            absCapUse += 0.28 + Math.min(0.22, airAbs * 0.04);
        }
        if (this.data.isLagSpiking() || this.data.isConnectionUnstable()) {
            absCapUse += 0.35;
        }
        if (clientH > absCapUse + 0.06) {
            double absExcess = clientH - absCapUse;
            double absAdd = 0.55 + Math.min(2.0, absExcess * 4.0);
            if (airAbs >= 1 && airAbs <= 8 && player.isSprinting()) {
                absAdd *= 0.35;
            }
            if (airAbs == 1 && clientH < 0.85) {
                absAdd *= 0.40;
            }
            this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), absAdd);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                    Math.max(this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)), 1.0));
            double absBufNeed = (player.isSprinting() && airAbs >= 1 && airAbs <= 12) ? 4.5 : 2.5;
            double absExcessNeed = (player.isSprinting() && airAbs <= 12) ? 0.28 : 0.14;
            if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= absBufNeed
                    && (absExcess >= absExcessNeed || clientH >= absCapUse + 0.45)) {
                plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                    String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, absCapUse, airAbs), null);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.6);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 1.0);
            }
        }

        double potionGroundExpect = walkSpeed * effectMul + jumpBoostH + 0.05 + stepRelief;
        double potionAirExpect = jumpSpeed * effectMul + jumpBoostH + 0.08 + stepRelief;
        double potionExpect = (player.isOnGround() && this.data.getAirTicks() <= 1) ? potionGroundExpect : potionAirExpect;
        double effectSlack = Math.max(0.0, (effectMul - 1.0) * walkSpeed)
                + Math.max(0.0, effectUnc)
                + (effectMul > 1.05 ? 0.04 * (effectMul - 1.0) / 0.2 : 0.0);

        if (clientH <= potionExpect + 0.02) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.55);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }
        if (effectMul > 1.05 && clientH <= potionExpect + 0.08 && predH < clientH * 0.85) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.4);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        // Speed that stays above the ground expectation over many ticks.
        double sustainFloor = potionGroundExpect + 0.06;
        boolean sustainCandidate = clientH >= sustainFloor && !simExplained
                && predUsable && ctx.clientDy() > -0.35;
        if (sustainCandidate) {
            sustainCount++;
        } else if (clientH <= potionGroundExpect) {
            // Only reset when clearly back to normal ground speed
            sustainCount = 0;
        } else {
            // Soft decay on ambiguous ticks
            sustainCount = Math.max(0, sustainCount - 1);
        }
        if (sustainCount >= 8 && clientH >= sustainFloor && !simExplained) {
            plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, sustainFloor, sustainCount), null);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.9);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            sustainCount = 2;
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                Location pin = this.data.getPersistentRollbackLocation();
                if (pin == null) pin = player.getLocation();
                plugin().getRollbackManager().teleportToSafeLocation(player, this.data, pin, 2);
            }
            return;
        }

        double residualH = clientH - predH - slack - effectSlack;
        Uncertainty modelledSpeed = new Uncertainty();
        modelledSpeed.addHorizontal(slack, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8));
        ResidualSample observedResidual = new ResidualSample(
                data.getTickCount(),
                0L,
                System.nanoTime(),
                0,
                clientH,
                0.0D, 0.0D, 0.0F, 0.0F,
                0.0D, 0.0D, 0.0D,
                player.isOnGround(),
                player.isSprinting(),
                player.isSneaking(),
                false,
                data.getPing(),
                0,
                0L,
                false,
                false
        );
        ResidualSample expectedResidual = new ResidualSample(
                data.getTickCount(),
                0L,
                System.nanoTime(),
                0,
                predH,
                0.0D, 0.0D, 0.0F, 0.0F,
                0.0D, 0.0D, 0.0D,
                player.isOnGround(),
                player.isSprinting(),
                player.isSneaking(),
                false,
                data.getPing(),
                0,
                0L,
                false,
                false
        );
        PositionCheck.Verdict speedClaim = PositionCheck.evaluate(observedResidual, expectedResidual, modelledSpeed, 0.0D, name());
        CheckMetrics.recordFacadeShadow(name(), residualH <= 0.0D, speedClaim.insideLegalSpace);
        if (speedClaim.evidence != null) {
            RiskEngine.RiskAction risk = RiskEngine.instance().decide(player.getUniqueId().toString(), speedClaim.evidence);
            boolean wouldPunish = risk != RiskEngine.RiskAction.NONE && risk != RiskEngine.RiskAction.LOG;
            CheckMetrics.recordFacadeShadow("risk." + name(), residualH <= 0.0D, !wouldPunish);
            if (wouldPunish && residualH > 0.0D) {
                RiskEngine.instance().apply(risk, player, this.data, player.getLocation());
            }
        }
        if (residualH <= 0.0) {
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.45);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            return;
        }

        double ceilingH = maxSearchedHorizontal(ctx, player);
        if (!Double.isInfinite(ceilingH) && ceilingH >= 0.02) {
            double vsCeiling = clientH - ceilingH - slack;
            if (vsCeiling <= 0.0 && clientH <= absCap + slack) {
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.45);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                return;
            }
            if (vsCeiling > 0.0) {
                residualH = Math.min(residualH, vsCeiling);
                // Align the residual baseline with the same upper bound.
                predH = Math.max(predH, ceilingH);
            }
        }

        double confirm = this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8));
        if (residualH >= 0.040) {
            confirm += 1.0;
        } else if (residualH >= 0.020) {
            confirm += 0.55;
        } else {
            confirm = Math.max(0.0, confirm - 0.35);
        }
        this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), confirm);

        if (predUsable && residualH >= 0.30 && clientH >= 0.60) {
            plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, predH, residualH, confirm), null);
            Location blatantFrom = player.getLocation();
            if (ctx.before() != null && ctx.before().initialized) {
                blatantFrom = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z, ctx.before().yaw, ctx.before().pitch);
            }
            if (plugin().isRollbackEnabled() && plugin().getRollbackManager() != null) {
                plugin().getRollbackManager().teleportToSafeLocation(player, this.data, blatantFrom);
            }
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.6);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            return;
        }

        double add = 0.70 + Math.min(2.2, residualH * 6.0);
        if (residualH >= 0.05) {
            add += 0.55;
        }
        if (residualH >= 0.10) {
            add += 0.90;
        }
        if (residualH >= 0.16) {
            add += 1.40;
        }
        if (confirm < 1.5 && residualH < 0.08) {
            add *= 0.70;
        }
        if (player.isSprinting() && this.data.getAirTicks() >= 1 && this.data.getAirTicks() <= 10) {
            // Early sprint-jump ticks overlap legit residual peaks; dampen heavily.
            if (residualH < 0.22) {
                add *= 0.40;
            } else {
                add *= 0.65;
            }
        }
        if (effectMul > 1.05) {
            add *= Math.max(0.25, 1.0 - 0.35 * Math.min(3.0, (effectMul - 1.0) / 0.2));
            if (clientH <= potionExpect + 0.12) {
                add *= 0.35;
            }
        }
        this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), add);

        double simBufNeed = (player.isSprinting() && this.data.getAirTicks() >= 1 && this.data.getAirTicks() <= 10) ? 3.2 : 1.5;
        double simConfNeed = (player.isSprinting() && this.data.getAirTicks() <= 10) ? 2.0 : 1.2;
        double simExcessNeed = (player.isSprinting() && this.data.getAirTicks() <= 10) ? 0.20 : 0.0;
        if (effectMul > 1.05) {
            simBufNeed = Math.max(simBufNeed, 3.5);
            simConfNeed = Math.max(simConfNeed, 2.5);
            simExcessNeed = Math.max(simExcessNeed, 0.18 + 0.04 * Math.min(3.0, (effectMul - 1.0) / 0.2));
        }
        if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= simBufNeed
                && confirm >= simConfNeed
                && residualH >= simExcessNeed) {
            plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), clientH, predH, residualH, confirm), null);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.6);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            if (confirm >= 5.0 && residualH >= 0.22 && plugin().getRollbackManager() != null && plugin().getConfig().getBoolean(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), true)) {
                Location from = player.getLocation();
                if (ctx.before() != null && ctx.before().initialized) {
                    from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z, ctx.before().yaw, ctx.before().pitch);
                }
                plugin().getRollbackManager().teleportToSafeLocation(player, this.data, from);
            }
        }
    }
    
    private void handleResidual(PredictionContext ctx, Player player, double clientH, double predH, boolean predUsable) {
        double upperEnvelope = MovementExplainer.maxExplainableHorizontal(ctx, player, this.data);
        double baseline;
        if (!Double.isInfinite(upperEnvelope) && !(upperEnvelope < 0.02)) {
            baseline = predUsable ? Math.max(predH, upperEnvelope) : upperEnvelope;
        } else {
            // No usable envelope and no usable prediction: reset and decay
            if (!predUsable) {
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.25);
                return;
            }
            baseline = predH;
        }
        
        if (baseline < 0.02) {
            if (clientH > 0.08) {
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
                return;
            }
        }
        
        double tol = Math.max(0.04, MovementExplainer.groundFlatTolerance(this.data));
        if (player.isSprinting()) {
            tol += 0.03;
        }
        // Scale residual tolerance with the speed multiplier.
        try {
            double effectMul = MovementEffects2.movementSpeedMultiplier(player);
            if (effectMul > 1.05) {
                tol += 0.035 * (effectMul - 1.0);
            }
        } catch (Throwable ignored) {}

        // Recent attack widens the tolerance.
        try {
            long nowMs = System.currentTimeMillis();
            long lastAttackMs = this.data.getLastAttackTime();
            if (nowMs - lastAttackMs < 1500L) {
                tol += 0.04;
            }
        } catch (Throwable ignored) {}

        if (clientH <= walkSpeed + tol) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.5);
            return;
        }
        
        double residualH = clientH - baseline - tol;
        if (clientH >= 0.50) {
            residualH = Math.max(residualH, clientH - miniHopSpeed - tol * 0.50);
        }
        if (residualH <= 0.05) {
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.decrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.55);
            return;
        }

        double streak = this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8));
        if (residualH >= 0.10) {
            streak += 1.25;
        } else if (residualH >= 0.06) {
            streak += 0.65;
        } else {
            streak = Math.max(0.0, streak - 0.75);
        }
        this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), streak);
        this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), streak);

        double add = 0.55 + Math.min(1.8, residualH * 4.5);
        // Large residual ramps quickly; small residual does not.
        if (residualH >= 0.08) {
            add += 0.65;
        }
        if (residualH >= 0.14) {
            add += 1.0;
        }
        if (streak < 2.0) {
            add *= 0.55;
        }
        if (streak >= 2.0) {
            if (residualH >= 0.08) {
                add = Math.max(add, 1.15);
            }
        }
        this.data.incrementBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), add);
        
        if (this.data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) >= 3.5 && streak >= 4.0 && residualH >= 0.10) {
            plugin().sendAlert(player, new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                String.format(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8),
                    clientH,
                    baseline,
                    residualH,
                    streak), null);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.7);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            this.data.setBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), 0.0);
            if (streak >= 5.0 && residualH >= 0.22 && plugin().getRollbackManager() != null && plugin().getConfig().getBoolean(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8), true)) {
                Location from = player.getLocation();
                if (ctx.before() != null && ctx.before().initialized) {
                    from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z, ctx.before().yaw, ctx.before().pitch);
                }
                plugin().getRollbackManager().teleportToSafeLocation(player, this.data, from);
            }
        }
    }
    
    private static boolean isCeilingNear(Player player) {
        if (player == null) {
            return false;
        }
        try {
            Location loc = player.getLocation();
            World world = loc.getWorld();
            if (world == null) {
                return false;
            }
            double baseY = loc.getY() + player.getHeight();
            double[] offsets = new double[] { -0.30, 0.0, 0.30 };
            for (double oy = 0.05; oy <= 0.55; oy += 0.10) {
                for (double ox : offsets) {
                    for (double oz : offsets) {
                        int bx = (int) Math.floor(loc.getX() + ox);
                        int by = (int) Math.floor(baseY + oy);
                        int bz = (int) Math.floor(loc.getZ() + oz);
                        if (world.getBlockAt(bx, by, bz).getType().isSolid()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /** Matches the type name of the block just below the player's feet. */
    private static boolean isOnIce(Player player) {
        if (player == null || player.getLocation() == null) {
            return false;
        }
        try {
            Location loc = player.getLocation().clone();
            org.bukkit.block.Block b = loc.subtract(0, 0.2, 0).getBlock();
            String n = b.getType().name();
            return n.contains(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean isMiniHopContext(PredictionContext ctx, Player player, PlayerData data) {
        if (player == null || data == null || ctx == null) return false;
        if (data.isTeleportExempt() || data.isVelocityExempt()) return false;
        if (data.getTimeSinceTeleport() < 60L || data.getTicksSinceVelocity() < 3) return false;
        if (player.isRiptiding() || player.isGliding() || player.isFlying()) return false;
        if (PlayerStates.inVehicle(player)) return false;
        
        int air = data.getAirTicks();
        if (air > 4) return false;
        
        double dy = ctx.clientDy();
        if (dy < 0.045 || dy > 0.22) return false;
        
        boolean groundLike = player.isOnGround() || air <= 3;
        if (!groundLike) return false;
        
        if (ctx.unprotectedDomain() != Domain.NONE || !ctx.worldKnown()) return false;
        
        return true;
    }

    private static boolean isMicroStep(PredictionContext ctx, boolean verifiedStep) {
        if (verifiedStep) return true;
        if (ctx == null) return false;
        double dy = ctx.clientDy();
        double h = Math.hypot(ctx.clientDx(), ctx.clientDz());
        return dy > 0.012 && dy <= 0.085 && h > 0.060 && h < 0.650;
    }

    private static boolean isPredictionUsable(double clientH, double predH, PredictionContext ctx) {
        if (!Double.isFinite(predH) || !Double.isFinite(clientH)) {
            return false;
        }
        if (clientH >= 0.08 && predH < 0.02) {
            return false;
        }
        if (clientH >= 0.12 && predH < clientH * 0.28) {
            return false;
        }
        if (clientH >= 0.20 && predH < 0.08) {
            return false;
        }
        if (ctx != null && ctx.before() != null) {
            if (!ctx.before().initialized && clientH >= 0.08) {
                return false;
            }
        }
        return true;
    }

    private double maxSearchedHorizontal(PredictionContext ctx, Player player) {
        Location start = null;
        Location observed = null;
        if (ctx.before() != null && ctx.before().initialized) {
            start = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
        }
        if (ctx.input() != null) {
            observed = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
        }
        if (start == null || observed == null) return Double.POSITIVE_INFINITY;
        FluidPhysics physics = getPhysics(player, this.data);
        MovementContext mctx = new MovementContext();
        mctx.player = player;
        mctx.data = this.data;
        mctx.physics = physics;
        mctx.from = start;
        mctx.to = observed;
        mctx.world = this.data.getWorldCache();
        mctx.onGround = player.isOnGround();
        mctx.sneaking = player.isSneaking() || this.data.isLastDeclaredSneak();
        mctx.sprinting = player.isSprinting() || this.data.isLastDeclaredSprint();
        mctx.baseYaw = player.getLocation().getYaw();
        mctx.expandedCandidateLimit = candidateLimit;
        mctx.budget = this.data.simulationBudget();
        MovementSnapshot seed = new MovementSnapshot();
        seed.velX = this.data.getSimVelX();
        seed.velY = this.data.getSimVelY();
        seed.velZ = this.data.getSimVelZ();
        seed.posX = start.getX();
        seed.posY = start.getY();
        seed.posZ = start.getZ();
        seed.yaw = mctx.baseYaw;
        seed.sneak = mctx.sneaking;
        seed.sprint = mctx.sprinting;
        groundAirSearch.setMaxCandidates(candidateLimit);
        List<MovementSnapshot> candidates = groundAirSearch.search(mctx, seed);
        double max = 0.0D;
        boolean any = false;
        for (MovementSnapshot candidate : candidates) {
            if (candidate == null) continue;
            any = true;
            double vx = candidate.velX;
            double vz = candidate.velZ;
            // Sprint-jump candidates get the jump impulse along their yaw.
            if (candidate.jump && candidate.sprint) {
                double rad = Math.toRadians(candidate.yaw);
                vx -= Math.sin(rad) * 0.2;
                vz += Math.cos(rad) * 0.2;
            }
            double horizontal = Math.hypot(vx, vz);
            if (horizontal > max) {
                max = horizontal;
            }
        }
        return any ? max : Double.POSITIVE_INFINITY;
    }

    private boolean isClimbTransition(Player player, PlayerData data, PredictionContext ctx) {
        if (player == null || data == null) return false;
        if (player.isClimbing() || data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8)) > 0.0) return true;
        
        if (ctx == null || data.getWorldCache() == null) return false;
        try {
            if (ctx.before() != null && ctx.before().initialized) {
                Location from = new Location(player.getWorld(), ctx.before().x, ctx.before().y, ctx.before().z);
                BlockResolver.BlockClass fromClass = BlockResolver.resolve(data.getWorldCache(), from, true);
                if (fromClass != BlockResolver.BlockClass.NONE) return true;
                
                Location raised = from.clone().add(0.0D, 0.5D, 0.0D);
                if (BlockResolver.resolve(data.getWorldCache(), raised, true) != BlockResolver.BlockClass.NONE) return true;
            }
            if (ctx.input() == null) return false;
            Location to = new Location(player.getWorld(), ctx.input().x(), ctx.input().y(), ctx.input().z());
            if (BlockResolver.resolve(data.getWorldCache(), to, true) != BlockResolver.BlockClass.NONE) return true;
            
            Location raised = to.clone().add(0.0D, 0.5D, 0.0D);
            return BlockResolver.resolve(data.getWorldCache(), raised, true) != BlockResolver.BlockClass.NONE;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isCommittedFreeFall(Player player, PlayerData data, PredictionContext ctx) {
        if (player == null || data == null || ctx == null) return false;
        int air = data.getAirTicks();
        double dy = ctx.clientDy();
        double h = Math.hypot(ctx.clientDx(), ctx.clientDz());
        
        if (air < 8 || dy > -0.55 || h > 0.70) return false;
        if (player.isClimbing()) return false;
        
        double climbBuf = data.getBuffer(new String(decode20(""), java.nio.charset.StandardCharsets.UTF_8));
        if (climbBuf > 0.0) return false;
        
        return !isClimbTransition(player, data, ctx);
    }

    private static FluidPhysics getPhysics(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) return FluidPhysics.MODERN;
        ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : FluidPhysics.MODERN;
    }

    private static byte[] decode20(String value) {
        byte[] arr = java.util.Base64.getDecoder().decode(value);
        int len = arr.length;
        byte[] key = new byte[] { 65, -4, -51, 19, -52, 84, -16, -10, 1, -59, -26, -23, -115, 81, -68, 0 };
        for (int i = 0; i < len; i++) {
            arr[i] = (byte) (arr[i] ^ key[i % key.length]);
        }
        return arr;
    }
}
