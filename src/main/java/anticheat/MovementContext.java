package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Shared scenario state for one movement-audit request. reset() restores
 * every field to its default so nothing leaks between requests.
 */
public final class MovementContext {

    /**
     * One instance is reused across requests; reset() must run before each request reuses it.
     */
    public Player player;
    public PlayerData data;
    public FluidPhysics physics;

    public DeviationReporter.BlockEnvironment env;
    public PlayerWorldView world;

    public Location from;
    public Location to;

    /** The movement states at from and at to, as the caller holds them (not copies). */
    public HistorySnapshot before;
    public HistorySnapshot after;

    public boolean onGround;
    public boolean inWater;
    public boolean sneaking;
    public boolean sprinting;
    public float baseYaw;

    /**
     * The field initialisers give 0 here and for both limits below, so the working defaults exist
     * only after reset() has run.
     */
    public double skipThreshold;

    public int maxYawCandidates;

    public int maxStarts;

    public boolean budgetDegraded;

    public PlayerWorldView secondaryWorld;
    public boolean dualStateActive;

    public MovementBudget budget;

    public boolean nearFluidSurface;
    public boolean swimming;
    public boolean inCobweb;
    public boolean usingItem;
    public double fluidSurfaceY;
    /**
     * This initialiser repeats the value reset() sets, so a fresh instance matches a reset one;
     * keep the two in step.
     */
    public double movementSpeed = 0.1;

    public int expandedCandidateLimit;
    public int webTicks;

    public void reset() {
        player = null;
        data = null;
        physics = null;
        env = null;
        world = null;
        from = null;
        to = null;
        before = null;
        after = null;

        onGround = false;
        inWater = false;
        sneaking = false;
        sprinting = false;
        baseYaw = 0.0F;

        // With maxYawCandidates at 2 by default, YawBranch may emit its second candidate.
        skipThreshold = 0.03D;
        maxYawCandidates = 2;
        maxStarts = 4;
        budgetDegraded = false;

        secondaryWorld = null;
        dualStateActive = false;
        budget = null;
        nearFluidSurface = false;
        swimming = false;
        inCobweb = false;
        usingItem = false;
        fluidSurfaceY = 0D;
        expandedCandidateLimit = 0;
        webTicks = 0;
        movementSpeed = 0.1D;
    }

    /** The state at from, or null when the caller gave none. */
    public HistorySnapshot beforeRef() {
        return before;
    }

    /** The state at to, or null when the caller gave none. */
    public HistorySnapshot afterRef() {
        return after;
    }

    /** The client's move along X, from to to; 0 while either end is unknown. */
    public double clientDx() {
        return from != null && to != null ? to.getX() - from.getX() : 0.0D;
    }

    /** The client's move along Z, from to to; 0 while either end is unknown. */
    public double clientDz() {
        return from != null && to != null ? to.getZ() - from.getZ() : 0.0D;
    }
}
