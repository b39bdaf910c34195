package anticheat;

import java.nio.charset.StandardCharsets;

public final class BlockCheck extends AbstractCheck {

    /**
     * This is static and final, set in the static initializer before any instance exists.
     */
    private static final GroundAirState groundAirState;

    private static final String bufferKey = new String(decodeString("YaEP"), StandardCharsets.UTF_8);

    private static final String configKey = new String(decodeString("dKQbreRza/CCLYQkye4="), StandardCharsets.UTF_8);

    private static final double wobbleEpsilon = 0.003;
    private static final double strafeEpsilon = 0.003;
    private static final double sneakRatio = 0.55;
    private static final double climbEpsilon = 0.03;
    private static final double jumpEpsilon = 0.01;
    private static final double fallEpsilon = 0.04;
    private static final double slipThreshold = 0.1;
    private static final int ticksLimit = 3;
    private static final double speedFactor = 0.8;
    private static final double speedFactorAlt = 0.8;
    private static final double halfFactor = 0.5;
    private static final double halfFactorAlt = 0.5;
    private static final double airDrag = 0.75;
    private static final double maxOffset = 10.0;
    private static final double minSpeed = 2.0;
    private static final double edgeTolerance = 0.03;
    private static final double edgeMargin = 0.08;
    private static final double unitSpeed = 1.0;
    private static final double sprintSpeed = 1.5;
    private static final double maxReach = 4.5;
    private static final double reachSlack = 1.2;
    private static final int tickWindow = 48;
    private static final double dragCoefficient = 0.08;
    private static final double decayRate = 0.98;
    private static final double fallSpeedEpsilon = 0.055;
    private static final double hitboxWidth = 3.8;
    private static final double stepHeight = 0.22;
    private static final double gravityEpsilon = 0.025;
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
     * Integer.MIN_VALUE means no tick has been recorded. Subtracting from it can overflow, so it
     * should be compared before any such arithmetic.
     */
    private int lastCheckedTick = Integer.MIN_VALUE;
    private boolean lastNearSupport;
    /**
     * NaN marks "no sample yet". Code reading these fields has to treat NaN as unseeded rather
     * than as a number.
     */
    private double ballisticVelY = Double.NaN;
    private double ballisticDrift = 0.0;
    private long lastSampleTime = -1L;
    private int lastSupportTick = Integer.MIN_VALUE;
    private int consecutiveFlags = 0;
    private double lastPredictedY = Double.NaN;
    private int lagTicks = 0;
    private int stallTicks = 0;
    /**
     * -9999 puts the last landing and jump far in the past, so time-since checks treat a new
     * player as long settled.
     */
    private int lastLandTick = -9999;
    private int lastJumpTick = -9999;
    private int missedTicks = 0;
    private int hitCount = 0;
    private int airTicks = 0;
    private double lastClientDy = Double.NaN;
    private int cruiseStreak = 0;
    private int simHoverStreak = 0;
    private int airControlStreak = 0;
    private int groundTicks = 0;
    private double lastVerticalSpeed = Double.NaN;
    private int hoverTicks = 0;

    static {
        // A single GroundAirState is created once and shared by every BlockCheck instance. It must
        // not hold per-player data.
        groundAirState = GroundAirState.createGroundAir(true);
    }

    public BlockCheck(PlayerData data) {
        super(data);
    }

    @Override
    public String name() {
        return new String(decodeString("QaEP"), StandardCharsets.UTF_8);
    }

    @Override
    public String category() {
        return new String(decodeString("SqIAned1YPY="), StandardCharsets.UTF_8);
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
        // The exempt path clears the per-player trackers, so a player who later stops being exempt
        // starts from a fresh state rather than from stale values.
        if (this.data != null && this.data.isGeyserExempt()) {
            // Geyser-exempt players: reset tracked state and drain the buffers instead of checking.
            ballisticVelY = Double.NaN;
            ballisticDrift = 0.0;
            simHoverStreak = 0;
            lagTicks = 0;
            stallTicks = 0;
            missedTicks = 0;
            lastClientDy = Double.NaN;
            cruiseStreak = 0;
            lastPredictedY = Double.NaN;
            // Each exempt call lowers both buffers by 1.5, so violation levels built up earlier
            // drain away while no check runs.
            this.data.decrementBuffer(new String(decodeString("YaEP"), StandardCharsets.UTF_8), 1.5);
            PlayerData data = this.data;
            String s = new String(decodeString("YKEfnO9Yb+Gd"), StandardCharsets.UTF_8);
            data.decrementBuffer(s, 1.5);
            return;
        }
        checkMovement(ctx);
        // The legacy flight heuristic runs only after checkMovement, and only when the pipeline
        // enables it. When it is disabled, only checkMovement contributes.
        if (PipelineState.legacyMovementHeuristicsEnabled(plugin())) {
            checkFlight2(ctx);
        }
    }
}
