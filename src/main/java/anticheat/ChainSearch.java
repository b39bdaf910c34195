/*
 * Checks whether a short run of client-reported movement ticks can be reproduced by simulation.
 * searchChain rewinds the player state to the start of the chain with rewindSeed, and for each
 * tick gives every survivor its own copy of the base context (copyContext) with from/to locations
 * rebuilt around that survivor (buildLocations). It then asks the single shared CandidateSearcher
 * for next states. Each proposal is scored by computeDeviation against the tick's displacement and
 * filtered by computeUncertainty. Kept states have their positions advanced by their velocities
 * before the next tick. The caller's context is only changed when its budget is null, in which
 * case the resolved budget is written back into it.
 */
package anticheat;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Iterative weighted beam search over several ticks of client-reported movement.
 *
 * <p><b>Algorithm.</b> The search starts from the player state rewound to the start of
 * the chain. To advance one level it:
 * <ol>
 *   <li>Steps each survivor forward one tick through the candidate searcher, aiming
 *       at that tick's client displacement (the last tick aims at the target
 *       displacement).</li>
 *   <li>Keeps candidates whose deviation {@code hypot(dx, dz) + 0.6 * |dy|} stays within
 *       the uncertainty, then trims to the lowest cumulative deviations.</li>
 * </ol>
 *
 * <p>If no candidate explains a tick within the tolerance, the result is
 * {@code valid=false}. Running out of budget before the full depth is reported as
 * budget exhaustion.
 */
public final class ChainSearch {

    /** Vertical errors are down-weighted in the ranking metric. */
    private static final double VERTICAL_WEIGHT = 0.6;

    /**
     * One searcher is shared by every call; searchChain sets its candidate cap before each chain,
     * and that cap stays on the searcher until the next call sets it again.
     */
    private static final CandidateSearcher searcher = CandidateSearcher.createWithFluidAndWeb(true);

    /** Per-tick decay of horizontal speed while inside a cobweb. */
    private static final double WEB_DECAY = 0.25;

    private ChainSearch() {
    }

    /**
     * Outcome of searchChain; minDeviation is the smallest single-tick deviation on the final
     * tick, not a cumulative sum, and is infinite for invalid and budget-exhausted results.
     */
    public static final class SearchResult {
        public final boolean valid;
        public final double minDeviation;
        public final int depthReached;
        public final boolean budgetExhausted;

        public SearchResult(boolean valid, double minDeviation, int depthReached) {
            this(valid, minDeviation, depthReached, false);
        }

        public SearchResult(boolean valid, double minDeviation, int depthReached, boolean budgetExhausted) {
            this.valid = valid;
            this.minDeviation = minDeviation;
            this.depthReached = depthReached;
            this.budgetExhausted = budgetExhausted;
        }

        /**
         * Reports depth 0 even when some levels had already been matched before the failure.
         */
        public static SearchResult invalid() {
            return new SearchResult(false, Double.POSITIVE_INFINITY, 0, false);
        }

        public static SearchResult budgetExhausted(int depthReached) {
            return new SearchResult(false, Double.POSITIVE_INFINITY, depthReached, true);
        }
    }

    /**
     * A beam node: a simulated state and the deviation accumulated along its chain.
     */
    private static final class Candidate {
        final MovementSnapshot state;
        /**
         * Sum of per-tick deviations from the chain start, used only to rank survivors when
         * trimming.
         */
        final double cumulativeDev;

        Candidate(MovementSnapshot state, double cumulativeDev) {
            this.state = state;
            this.cumulativeDev = cumulativeDev;
        }
    }

    /**
     * Falls back to a fixed budget when there is no player data; otherwise the player's own budget
     * is used.
     */
    public static MovementBudget budgetOf(PlayerData data) {
        if (data == null) {
            return MovementBudget.of(48);
        }
        return data.simulationBudget();
    }

    /**
     * Returns the player's world cache typed as WorldAccess; asCompensated reverses this, yielding
     * null for any other WorldAccess implementation.
     */
    public static WorldAccess worldAccess(PlayerData data) {
        if (data == null) {
            return null;
        }
        WorldCache world = data.getWorldCache();
        return world;
    }

    public static WorldCache asCompensated(WorldAccess access) {
        if (access instanceof WorldCache) {
            return (WorldCache) access;
        }
        return null;
    }

    public static SearchResult searchChain(PlayerData data, MovementContext baseCtx, MovementSnapshot currentSeed,
                                           double targetDx, double targetDy, double targetDz, int maxDepth) {
        if (data == null || baseCtx == null || currentSeed == null) {
            return SearchResult.invalid();
        }
        FrameHistory history = data.clientDeltaHistory();
        if (history == null || history.size() < 1) {
            return SearchResult.invalid();
        }

        // Clamps depth to between 1 and the history size, e.g. maxDepth 5 with 3 frames gives 3,
        // and maxDepth 0 gives 1.
        int depth = Math.max(1, Math.min(maxDepth, history.size()));
        MovementBudget budget = baseCtx.budget != null ? baseCtx.budget : budgetOf(data);
        // Writes the resolved budget back into the caller's context so later uses share the same
        // budget.
        if (baseCtx.budget == null) {
            baseCtx.budget = budget;
        }
        // The cap is never below 4, even if the budget reports fewer.
        int maxCandidates = Math.max(4, budget.maxCandidates());

        searcher.setMaxCandidates(maxCandidates);
        // Rewinding depth-1 ticks means replaying depth ticks ends on the current tick.
        MovementSnapshot seedCopy = rewindSeed(data, currentSeed, depth);
        if (seedCopy == null) {
            return SearchResult.invalid();
        }
        List<Candidate> survivors = new ArrayList<>(4);
        survivors.add(new Candidate(seedCopy, 0.0));
        double bestFinalDev = Double.POSITIVE_INFINITY;

        int depthReached = 0;
        boolean timedOut = false;
        // Web entry speed is taken from the rewound seed and the cobweb flag from the base
        // context, both fixed for the whole chain.
        double webEntryH = Math.hypot(seedCopy.velX, seedCopy.velZ);
        boolean inCobweb = baseCtx.inCobweb;

        for (int level = 0; level < depth; level++) {
            if (budget.expired()) {
                timedOut = true;
                break;
            }

            // Level 0 reads the oldest frame at index depth-1 and later levels move toward index
            // 0; on the final level the frame is only null-checked, because its values are
            // replaced by the target.
            int ticksBack = depth - 1 - level;
            FrameHistory.MovementFrame entry = history.get(ticksBack);
            if (entry == null) {
                return SearchResult.invalid();
            }

            double clientDx = entry.clientDx;
            double clientDy = entry.clientDy;
            double clientDz = entry.clientDz;
            if (level == depth - 1) {
                clientDx = targetDx;
                clientDy = targetDy;
                clientDz = targetDz;
            }
            double uncertainty = computeUncertainty(data, baseCtx);
            double clientH = Math.hypot(clientDx, clientDz);

            if (inCobweb) {
                // Horizontal speed decays each tick in a cobweb; from the third tick on,
                // a client speed above the decayed bound plus margin cannot be explained.
                double entryDecay = webEntryH * Math.pow(WEB_DECAY, level);
                double floorH = level >= 2 ? 0.032 : 0.085;
                double compoundedMaxH = Math.max(entryDecay, floorH);
                double compoundMargin;
                if (level >= 2) {
                    compoundMargin = Math.max(0.008, compoundedMaxH * 0.18);
                } else {
                    compoundMargin = Math.max(0.02, compoundedMaxH * 0.35);
                }
                // With webEntryH 0.2 at level 2, the decayed speed 0.2*0.0625=0.0125 is raised to
                // the 0.032 floor, the margin is max(0.008, 0.00576)=0.008, and a client speed
                // above 0.040, say 0.05, fails the whole chain.
                if (level >= 2 && clientH > compoundedMaxH + compoundMargin) {
                    return SearchResult.invalid();
                }
            }

            List<Candidate> nextSurvivors = new ArrayList<>(maxCandidates);
            double levelBestDev = Double.POSITIVE_INFINITY;

            for (Candidate node : survivors) {
                if (budget.expired()) {
                    timedOut = true;
                    break;
                }
                MovementSnapshot seed = node.state;
                if (seed == null) {
                    continue;
                }
                // A fresh copy per survivor, because buildLocations overwrites from/to; the base
                // context's locations stay untouched.
                MovementContext levelCtx = copyContext(baseCtx);
                levelCtx.budget = budget;
                buildLocations(levelCtx, seed, clientDx, clientDy, clientDz);
                CandidateSearcher searcher = ChainSearch.searcher;
                List<MovementSnapshot> candidates = searcher.search(levelCtx, seed);

                for (MovementSnapshot c : candidates) {
                    if (c == null) {
                        continue;
                    }
                    double dev = computeDeviation(c, clientDx, clientDy, clientDz);
                    if (dev <= uncertainty) {
                        // Copies the candidate so the searcher's returned objects are not kept;
                        // the new position, seed position plus velocity, is where the next tick
                        // starts.
                        MovementSnapshot kept = new MovementSnapshot();
                        kept.copyFrom(c);
                        kept.posX = seed.posX + c.velX;
                        kept.posY = seed.posY + c.velY;
                        kept.posZ = seed.posZ + c.velZ;
                        double cumulative = node.cumulativeDev + dev;
                        nextSurvivors.add(new Candidate(kept, cumulative));
                        if (dev < levelBestDev) {
                            levelBestDev = dev;
                        }
                    }
                }
            }

            // A level cut short is discarded, so depthReached stays at the last completed level
            // and the exhaustion branch below is taken.
            if (timedOut) {
                break;
            }

            if (nextSurvivors.isEmpty()) {
                return SearchResult.invalid();
            }

            // Trims only when over the cap, keeping the lowest cumulative deviations; below the
            // cap the insertion order is kept.
            if (nextSurvivors.size() > maxCandidates) {
                nextSurvivors.sort((first, second) -> Double.compare(first.cumulativeDev, second.cumulativeDev));
                nextSurvivors.subList(maxCandidates, nextSurvivors.size()).clear();
            }
            survivors = nextSurvivors;
            depthReached = level + 1;
            if (level == depth - 1) {
                // The reported value is the best single-tick deviation on the final level, not the
                // best cumulative one.
                bestFinalDev = levelBestDev;
            }
        }

        if (timedOut && depthReached < depth) {
            return SearchResult.budgetExhausted(depthReached);
        }
        if (depthReached >= depth && !survivors.isEmpty()) {
            return new SearchResult(true, bestFinalDev, depthReached, false);
        }
        return SearchResult.invalid();
    }

    /**
     * Depth 1 returns a copy of the current seed; depth 3 calls rewind(2). A missing or
     * uninitialized snapshot returns null, which searchChain turns into an invalid result.
     */
    private static MovementSnapshot rewindSeed(PlayerData data, MovementSnapshot currentSeed, int depth) {
        if (depth <= 1) {
            MovementSnapshot copy = new MovementSnapshot();
            copy.copyFrom(currentSeed);
            return copy;
        }
        if (data.rewindHistory() == null) {
            return null;
        }
        HistorySnapshot past = data.rewindHistory().rewind(depth - 1);
        if (past == null || !past.initialized) {
            return null;
        }
        MovementSnapshot anchored = new MovementSnapshot();
        anchored.velX = past.velX;
        anchored.velY = past.velY;
        anchored.velZ = past.velZ;
        anchored.posX = past.x;
        anchored.posY = past.y;
        anchored.posZ = past.z;
        anchored.yaw = past.yaw;
        anchored.sneak = past.sneaking;
        anchored.sprint = past.sprinting;
        // Jump is not restored from the snapshot; it always starts false, and fields not copied
        // keep MovementSnapshot defaults.
        anchored.jump = false;
        return anchored;
    }

    /**
     * The horizontal term is at least 0.03, and vertical uncertainty is added at the vertical
     * weight, e.g. horizontal 0.05 and vertical 0.02 give 0.05+0.012=0.062, plus 0.04 in water or
     * near a surface for 0.102, plus 0.02 in a cobweb.
     */
    private static double computeUncertainty(PlayerData data, MovementContext ctx) {
        double uncertainty = 0.03;
        if (data != null && data.uncertainty() != null) {
            double current = 0.03;
            current = Math.max(current, data.uncertainty().horizontal());
            current = current + data.uncertainty().vertical() * VERTICAL_WEIGHT;
            uncertainty = current;
        }
        if (ctx != null && (ctx.nearFluidSurface || ctx.inWater)) {
            uncertainty = uncertainty + 0.04;
        }
        if (ctx != null && ctx.inCobweb) {
            uncertainty = uncertainty + 0.02;
        }
        return uncertainty;
    }

    /**
     * Client (0.2, 0, 0.1) against velocity (0.18, -0.0784, 0.1) gives a horizontal error of 0.02
     * plus 0.0784*0.6=0.04704, for 0.06704.
     */
    private static double computeDeviation(MovementSnapshot c, double dx, double dy, double dz) {
        if (c == null) {
            return Double.POSITIVE_INFINITY;
        }
        double xz = Math.hypot((dx - c.velX), (dz - c.velZ));
        double y = Math.abs(dy - c.velY);
        return xz + y * VERTICAL_WEIGHT;
    }

    /**
     * Shallow copy: the player, world and location references are shared, and fields not listed
     * keep MovementContext defaults.
     */
    private static MovementContext copyContext(MovementContext src) {
        MovementContext ctx = new MovementContext();
        if (src == null) {
            return ctx;
        }
        ctx.player = src.player;
        ctx.data = src.data;
        ctx.physics = src.physics;
        ctx.env = src.env;
        ctx.world = src.world;
        ctx.from = src.from;
        ctx.to = src.to;
        ctx.onGround = src.onGround;
        ctx.inWater = src.inWater;
        ctx.sneaking = src.sneaking;
        ctx.sprinting = src.sprinting;
        ctx.baseYaw = src.baseYaw;
        ctx.skipThreshold = src.skipThreshold;
        ctx.maxYawCandidates = src.maxYawCandidates;
        ctx.maxStarts = src.maxStarts;
        ctx.budgetDegraded = src.budgetDegraded;
        ctx.secondaryWorld = src.secondaryWorld;
        ctx.dualStateActive = src.dualStateActive;
        ctx.budget = src.budget;
        ctx.nearFluidSurface = src.nearFluidSurface;
        ctx.swimming = src.swimming;
        ctx.inCobweb = src.inCobweb;
        ctx.fluidSurfaceY = src.fluidSurfaceY;
        ctx.expandedCandidateLimit = src.expandedCandidateLimit;
        ctx.webTicks = src.webTicks;
        return ctx;
    }

    /**
     * Yaw and pitch come from the context's from location, else its to location, else the seed's
     * yaw with pitch 0, so while the base has a from location every level uses its facing rather
     * than the seed's.
     */
    private static void buildLocations(MovementContext ctx, MovementSnapshot seed, double tickDx, double tickDy, double tickDz) {
        if (ctx == null || seed == null) {
            return;
        }

        World world = null;
        float yaw = seed.yaw;
        float pitch = 0.0F;
        if (ctx.from != null) {
            world = ctx.from.getWorld();
            yaw = ctx.from.getYaw();
            pitch = ctx.from.getPitch();
        } else if (ctx.to != null) {
            world = ctx.to.getWorld();
            yaw = ctx.to.getYaw();
            pitch = ctx.to.getPitch();
        }

        if (world == null && ctx.player != null) {
            world = ctx.player.getWorld();
        }
        // Without any world, the context keeps the base from/to locations copied in copyContext.
        if (world == null) {
            return;
        }
        Location from = new Location(world, seed.posX, seed.posY, seed.posZ, yaw, pitch);
        Location to = new Location(world, seed.posX + tickDx, seed.posY + tickDy, seed.posZ + tickDz, yaw, pitch);
        ctx.from = from;
        ctx.to = to;
    }

}
