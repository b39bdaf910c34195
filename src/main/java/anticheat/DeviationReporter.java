package anticheat;

import com.alpha.novaac.Main;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Ground and air prediction of a Java player's move: the candidate search of the tick from the
 * previous move, and how far the client's move lies from the closest candidate.
 */
public final class DeviationReporter extends DeviationCalculator {
    private static final CandidateSearcher SEARCH = CandidateSearcher.createWithFluidAndWeb(true);
    private static final String MODE = CheckDomain.GROUND_AIR.name().toLowerCase();

    static {
        // predict reads only the first candidate, so one is enough.
        SEARCH.setMaxCandidates(1);
    }

    private DeviationReporter() {
    }

    /**
     * The blocks around one position that decide how a player moves there. Each block is read
     * from the player's world view where it knows it, else from the server's world; known is
     * false when a block could be read from neither.
     */
    public static final class BlockEnvironment {
        private static final WebEffect WEB = new WebEffect();

        /** The block whose friction applies: half a block under the feet. */
        public final Material below;
        public final Material feet;
        public final Material head;
        public final boolean known;
        /** A solid block right under some corner of the feet. */
        public final boolean solidBelow;
        public final double slipperiness;
        public final boolean inWater;
        public final boolean inLava;
        public final boolean inCobweb;
        public final boolean onClimbable;

        private BlockEnvironment(Material below, Material feet, Material head, boolean known, boolean solidBelow) {
            this.below = below;
            this.feet = feet;
            this.head = head;
            this.known = known;
            this.solidBelow = solidBelow;
            this.slipperiness = below != null ? MovementPhysics2.slipperinessFor(below.name())
                    : MovementPhysics2.NORMAL_BLOCK_SLIPPERINESS;
            this.inWater = feet == Material.WATER || feet == Material.BUBBLE_COLUMN;
            this.inLava = feet == Material.LAVA;
            this.inCobweb = WEB.matches(feet) || WEB.matches(head);
            this.onClimbable = feet == Material.LADDER || feet == Material.SCAFFOLDING
                    || feet != null && feet.name().contains("VINE");
        }

        static BlockEnvironment sample(PlayerWorldView view, Location at) {
            if (at == null) {
                // No location makes the environment unknown, so predict returns without searching.
                return new BlockEnvironment(null, null, null, false, false);
            }
            World world = at.getWorld();
            double x = at.getX();
            double y = at.getY();
            double z = at.getZ();
            int bx = (int) Math.floor(x);
            int bz = (int) Math.floor(z);
            // The tiny extra below half a block makes y 64.5 read block 63, not 64.
            Material below = type(view, world, bx, (int) Math.floor(y - 0.5000001D), bz);
            Material feet = type(view, world, bx, (int) Math.floor(y), bz);
            Material head = type(view, world, bx, (int) Math.floor(y + 1.0D), bz);
            boolean known = below != null && feet != null && head != null;
            boolean solidBelow = false;
            // Standing exactly on a block top at y 64.0, this reads block 63, the block stood on.
            int footY = (int) Math.floor(y - 0.001D);
            for (int corner = 0; corner < 4; corner++) {
                // Bit 0 picks the x side and bit 1 the z side, giving all four corners at ±0.3.
                double cx = x + ((corner & 1) == 0 ? -0.3D : 0.3D);
                double cz = z + ((corner & 2) == 0 ? -0.3D : 0.3D);
                Material support = type(view, world, (int) Math.floor(cx), footY, (int) Math.floor(cz));
                if (support == null) {
                    // One unreadable corner makes the whole environment unknown, even if another
                    // corner is solid.
                    known = false;
                } else if (support.isSolid()) {
                    solidBelow = true;
                }
            }
            return new BlockEnvironment(below, feet, head, known, solidBelow);
        }

        private static Material type(PlayerWorldView view, World world, int x, int y, int z) {
            try {
                // The player's view takes precedence, so the prediction uses the blocks the client
                // was sent.
                if (view != null && view.isKnown(x, y, z)) {
                    return view.getBlockType(x, y, z);
                }
                return world != null ? world.getBlockAt(x, y, z).getType() : null;
            } catch (RuntimeException unreadable) {
                return null;
            }
        }
    }

    /**
     * Predicts the move from from to to. The move the tick starts with is before's velocity (the
     * previous move, as HistorySnapshot.applyDelta records it) or, without history, the stored
     * simulation velocity, which is left at that seed for the checks that search the same move.
     * The tolerance is the 0.03 movement threshold plus the tick's uncertainty.
     */
    public static DeviationResult predict(Player player, PlayerData data, Location from, Location to,
                                          HistorySnapshot before) {
        if (data == null || from == null || to == null) {
            return DeviationResult.clean();
        }
        double dx = to.getX() - from.getX();
        double dy = to.getY() - from.getY();
        double dz = to.getZ() - from.getZ();
        PlayerWorldView view = data.getWorldCache();
        BlockEnvironment env = BlockEnvironment.sample(view, from);
        if (!env.known) {
            // With unknown blocks there is no search, and the client's own move is reported as the
            // prediction.
            return DeviationResult.unknownWorld().withPredicted(dx, dy, dz);
        }

        MovementContext ctx = new MovementContext();
        ctx.reset();
        ctx.player = player;
        ctx.data = data;
        ctx.physics = profileOf(player, data);
        ctx.env = env;
        ctx.world = view;
        ctx.from = from;
        ctx.to = to;
        ctx.before = before;
        // The ground state comes from the blocks under the corners, not from the client's
        // on-ground claim.
        ctx.onGround = env.solidBelow;
        ctx.inWater = env.inWater;
        ctx.inCobweb = env.inCobweb;
        // Either source is enough: the server's state, or what the client last declared.
        ctx.sneaking = player != null && player.isSneaking() || data.isLastDeclaredSneak();
        ctx.sprinting = player != null && player.isSprinting() || data.isLastDeclaredSprint();
        ctx.baseYaw = to.getYaw();

        MovementSnapshot seed = new MovementSnapshot();
        boolean history = before != null && before.initialized;
        seed.velX = history ? before.velX : data.getSimVelX();
        seed.velY = history ? before.velY : data.getSimVelY();
        seed.velZ = history ? before.velZ : data.getSimVelZ();
        seed.posX = from.getX();
        seed.posY = from.getY();
        seed.posZ = from.getZ();
        seed.yaw = ctx.baseYaw;
        seed.sneak = ctx.sneaking;
        seed.sprint = ctx.sprinting;
        // With history this overwrites the stored velocity with before's, so later checks
        // searching this move start from the same seed.
        data.setSimVelocity(seed.velX, seed.velY, seed.velZ);

        List<MovementSnapshot> closest = SEARCH.search(ctx, seed);
        // An empty search falls back to the seed, the move the tick starts with.
        MovementSnapshot best = closest.isEmpty() ? seed : closest.get(0);
        Uncertainty tickUncertainty = data.uncertainty();
        // The larger of the horizontal and vertical uncertainty widens all three axes.
        double uncertainty = tickUncertainty != null ? Math.max(tickUncertainty.horizontal(), tickUncertainty.vertical()) : 0.0D;
        double tolerance = PhysicsMath.MOVEMENT_THRESHOLD + uncertainty;
        double deviation = reportDeviation(best.velX, best.velY, best.velZ, dx, dy, dz, tolerance);
        return new DeviationResult(deviation, tolerance, MODE, uncertainty, true, best.velX, best.velY, best.velZ);
    }

    /** The movement rules of the player's client version; the current ones when unknown. */
    private static FluidPhysics profileOf(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        // Without the plugin or its adapter, the client version is unknown and the current rules
        // apply.
        if (plugin == null || plugin.getProtocolVersionAdapter() == null) {
            return FluidPhysics.MODERN;
        }
        ClientProfileResolver.ClientProfile profile = plugin.getProtocolVersionAdapter().getProfile(player, data);
        return profile != null && profile.physics != null ? profile.physics : FluidPhysics.MODERN;
    }
}
