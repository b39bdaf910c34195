package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * One tick of vanilla player movement in a given mode (elytra glide, ground and air, water, lava),
 * predicted from the client's last move and held against the move it made. The client does not
 * send its keys, so every forward/strafe/jump input is simulated, with collisions against the
 * player's view of the world, and the outcome closest to the move is the prediction; what it
 * leaves unexplained beyond the model's uncertainty is the deviation.
 */
public final class ElytraPhysics {

    /** The movement rules a tick is simulated with. */
    public enum FlightMode { GLIDE, GROUND, WATER, LAVA }

    private static final int[] KEYS = {-1, 0, 1};
    /** What the model leaves open: float rounding and the client's 0.98 input factor. */
    private static final double BASE_UNCERTAINTY = 0.005D;
    private static final double ITEM_USE_INPUT = 0.2D;
    private static final long ITEM_USE_MS = 1600L;
    /** Vanilla climbing: the upward speed set on a wall or jump, and whether it is a climbable. */
    private static final double CLIMB_UP = 0.2D;
    private static final String[] CLIMBABLE = {"LADDER", "VINE", "SCAFFOLDING"};
    /** Elytra: a look this far below the horizon pulls the glide down harder. */
    private static final double GLIDE_LIFT_FACTOR = 0.75D;
    /** Water: swimming pulls the motion toward the look direction, more strongly when diving. */
    private static final double SWIM_PULL = 0.06D;
    private static final double SWIM_DIVE_PULL = 0.085D;
    private static final double SPRINT_SWIM_DRAG = 0.9D;
    private static final double DEPTH_STRIDER_DRAG = 0.54600006D;
    private static final double DOLPHIN_DRAG = 0.96D;
    /** Bubble columns: the push up (capped) and the drag down per tick. */
    private static final double BUBBLE_UP = 0.06D;
    private static final double BUBBLE_DOWN = 0.03D;
    /** The protocol of the 1.8 clients, whose water and velocity rules are the oldest. */

    private ElytraPhysics() {
    }

    public static DeviationResult predict(Player player, PlayerData data, Location from, Location to,
                                          HistorySnapshot before, FlightMode mode) {
        return predict(player, data, from, to, before, mode, physicsFor(player, data), List.of());
    }

    /**
     * The prediction with the given physics; each of {@code impulses} ({x, y, z}) is a push the
     * tick may also have started with (a riptide launch), tried on top of every ordinary start.
     */
    static DeviationResult predict(Player player, PlayerData data, Location from, Location to, HistorySnapshot before,
                                   FlightMode mode, FluidPhysics physics, List<double[]> impulses) {
        if (player == null || data == null || from == null || to == null || mode == null) {
            return DeviationResult.unknownWorld();
        }
        PlayerWorldView world = data.getWorldCache();
        if (world == null || !world.isKnownMovement(from.getBlockX(), from.getBlockZ(), to.getBlockX(), to.getBlockZ())) {
            return DeviationResult.unknownWorld();
        }
        Tick tick = new Tick(player, data, from, to, before, mode, physics == null ? FluidPhysics.MODERN : physics, world);
        double ax = to.getX() - from.getX();
        double ay = to.getY() - from.getY();
        double az = to.getZ() - from.getZ();
        double[] best = null;
        double bestDistance = Double.POSITIVE_INFINITY;
        for (double[] start : tick.starts(impulses)) {
            for (boolean sprint : tick.sprintStates()) {
                for (double inputScale : tick.inputScales()) {
                    for (boolean jump : tick.jumpStates()) {
                        for (int forward : tick.keys()) {
                            for (int strafe : tick.keys()) {
                                double[] move = tick.move(start, forward, strafe, jump, sprint, inputScale);
                                double distance = PhysicsMath.hypot3(move[0] - ax, move[1] - ay, move[2] - az);
                                if (distance < bestDistance) {
                                    best = move;
                                    bestDistance = distance;
                                }
                            }
                        }
                    }
                }
            }
        }
        tick.backOffFromEdge(best, ax, az);
        double uncertainty = tick.uncertainty();
        double deviation = PhysicsMath.reportDeviation(best[0], best[1], best[2], ax, ay, az, uncertainty);
        data.setSimVelocity(best[0], best[1], best[2]);
        data.setLastSimUpdate(System.currentTimeMillis());
        data.incrementSimTicks();
        return new DeviationResult(deviation, uncertainty, mode.name().toLowerCase(Locale.ROOT), uncertainty, true,
                best[0], best[1], best[2], Domain.NONE);
    }

    /**
     * The movement rules of the player's client, as its profile gives them (Bedrock's without a
     * profile for a Bedrock player, the current ones otherwise).
     */
    static FluidPhysics physicsFor(Player player, PlayerData data) {
        ClientProfileResolver.ClientProfile profile = profile(player, data);
        if (profile != null) return profile.physics;
        return data != null && data.isBedrockPlayer() ? FluidPhysics.BEDROCK : FluidPhysics.MODERN;
    }

    static ClientProfileResolver.ClientProfile profile(Player player, PlayerData data) {
        Main plugin = Main.getInstance();
        ClientProfileResolver resolver = plugin == null ? null : plugin.getProtocolVersionAdapter();
        return resolver == null ? null : resolver.getProfile(player, data);
    }

    /** The look direction of a rotation, as vanilla computes it: {x, y, z}, length 1. */
    static double[] look(float yaw, float pitch) {
        double yawRad = Math.toRadians(yaw);
        double pitchRad = Math.toRadians(pitch);
        double cosPitch = Math.cos(pitchRad);
        return new double[]{-Math.sin(yawRad) * cosPitch, -Math.sin(pitchRad), Math.cos(yawRad) * cosPitch};
    }

    private static int amplifier(Player player, PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        return effect == null ? -1 : effect.getAmplifier();
    }

    /** The state one tick is simulated from, and the rules of its mode. */
    private static final class Tick {
        private final Player player;
        private final PlayerData data;
        private final FlightMode mode;
        private final FluidPhysics physics;
        private final PlayerWorldView world;
        private final double x;
        private final double y;
        private final double z;
        private final float yaw;
        private final float pitch;
        private final double[] previous;
        private final boolean onGround;
        private final boolean sneaking;
        private final boolean swimming;
        private final double slipperiness;
        private final double speed;
        private final double gravity;
        private final boolean slowFalling;
        private final int levitation;
        private final int jumpBoost;
        private final double height;
        private final double[] stuck;
        private final boolean climbable;
        private final boolean bubbleColumn;

        Tick(Player player, PlayerData data, Location from, Location to, HistorySnapshot before, FlightMode mode,
             FluidPhysics physics, PlayerWorldView world) {
            this.player = player;
            this.data = data;
            this.mode = mode;
            this.physics = physics;
            this.world = world;
            this.x = from.getX();
            this.y = from.getY();
            this.z = from.getZ();
            // The rotation of the move's own packet is the one the tick turns the input with.
            this.yaw = to.getYaw();
            this.pitch = to.getPitch();
            boolean known = before != null && before.initialized;
            this.previous = known ? new double[]{before.velX, before.velY, before.velZ} : new double[3];
            this.onGround = known ? before.onGround : data.isActuallyOnGround();
            this.sneaking = player.isSneaking() || data.isLastDeclaredSneak();
            this.swimming = physics.swimmingMechanic && player.isSwimming();
            Material below = world.getBlockType(floor(x), floor(y - 0.5000001D), floor(z));
            this.slipperiness = MovementPhysics.slipperinessFor(below == null ? null : below.name());
            this.speed = MovementPhysics2.MOVEMENT_SPEED_BASE * MovementEffects2.movementSpeedMultiplier(player)
                    * soulSpeed(below);
            this.slowFalling = physics.slowFallingMechanic && player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
            this.gravity = !player.hasGravity() ? 0.0D : slowFalling && previous[1] <= 0.0D ? 0.01D : physics.gravity;
            this.levitation = amplifier(player, PotionEffectType.LEVITATION);
            this.jumpBoost = amplifier(player, PotionEffectType.JUMP_BOOST);
            PlayerDimensions dimensions = PlayerDimensions.forPhysics(physics);
            this.height = mode == FlightMode.GLIDE ? dimensions.height(false, true) : dimensions.height(sneaking, swimming);
            this.stuck = stuckMultiplier();
            this.climbable = mode == FlightMode.GROUND && named(world.getBlockType(floor(x), floor(y), floor(z)), CLIMBABLE);
            this.bubbleColumn = mode == FlightMode.WATER && (world.getBlockType(floor(x), floor(y), floor(z)) == Material.BUBBLE_COLUMN
                    || world.getBlockType(floor(x), floor(y) - 1, floor(z)) == Material.BUBBLE_COLUMN);
        }

        /**
         * The velocities the tick may start with: the last move after the end of its own tick
         * (friction, drag, gravity), a push the server gave that the client has just confirmed,
         * and each push of {@code impulses} on top; components below the profile's minimum are
         * dropped, as the client does.
         */
        List<double[]> starts(List<double[]> impulses) {
            List<double[]> starts = new ArrayList<>();
            double px = previous[0];
            double py = previous[1];
            double pz = previous[2];
            switch (mode) {
                case GLIDE -> {
                    // The glide applies its drag before the move, so the last move is the velocity.
                    starts.add(new double[]{px, py, pz});
                    double boost = MovementBoosts.fireworkBoostFactor(System.currentTimeMillis() - data.getLastFireworkBoost());
                    if (data.getLastFireworkBoost() > 0L && boost > 0.0D) {
                        double[] look = look(yaw, pitch);
                        starts.add(new double[]{px + look[0] * 0.1D + (look[0] * 1.5D - px) * 0.5D,
                                py + look[1] * 0.1D + (look[1] * 1.5D - py) * 0.5D,
                                pz + look[2] * 0.1D + (look[2] * 1.5D - pz) * 0.5D});
                    }
                }
                case GROUND -> {
                    // Whether the last tick began on the ground is not known: both frictions.
                    double vy = endOfTickVertical(py);
                    double speedFactor = blockSpeedFactor();
                    double ground = slipperiness * physics.airDragXZ;
                    starts.add(new double[]{px * speedFactor * ground, vy, pz * speedFactor * ground});
                    starts.add(new double[]{px * speedFactor * physics.airDragXZ, vy, pz * speedFactor * physics.airDragXZ});
                    if (climbable) {
                        starts.add(new double[]{px * ground, endOfTickVertical(CLIMB_UP), pz * ground});
                    }
                }
                case WATER -> {
                    double drag = waterDrag(player.isSprinting() || data.isLastDeclaredSprint());
                    double vy = py * MovementPhysics2.WATER_DRAG - waterGravity();
                    starts.add(new double[]{px * drag, vy, pz * drag});
                    if (bubbleColumn) {
                        starts.add(new double[]{px * drag, Math.min(MovementPhysics2.BUBBLE_COLUMN_UP_CAP, vy + BUBBLE_UP), pz * drag});
                        starts.add(new double[]{px * drag, Math.max(MovementPhysics2.BUBBLE_COLUMN_DOWN_CAP, vy - BUBBLE_DOWN), pz * drag});
                    }
                }
                case LAVA -> {
                    // Deep lava slows every axis by half; at its shallow edge the vertical keeps more.
                    double drag = physics.lavaDrag;
                    starts.add(new double[]{px * drag, py * drag - physics.lavaGravity, pz * drag});
                    starts.add(new double[]{px * drag, py * MovementPhysics2.WATER_DRAG - physics.gravity / 16.0D
                            - physics.lavaGravity, pz * drag});
                }
            }
            if ((mode == FlightMode.WATER || mode == FlightMode.LAVA) && world.fluidLevel(floor(x), floor(y), floor(z)) > 0) {
                // Flowing fluid pushes the player before the tick moves them; a source does not.
                double[] flow = FluidFlow.getFlow(world, floor(x), floor(y), floor(z), mode == FlightMode.LAVA, physics);
                for (double[] s : starts) {
                    s[0] += flow[0];
                    s[1] += flow[1];
                    s[2] += flow[2];
                }
            }
            if (stuck != null) starts.add(new double[3]);
            KnockbackTracker knockback = data.velocityImpulse();
            Vector push = knockback.applyTicks() == 1 ? knockback.expected() : null;
            if (push != null) {
                int base = starts.size();
                starts.add(new double[]{push.getX(), push.getY(), push.getZ()});
                if (knockback.isExplosion()) {
                    for (int i = 0; i < base; i++) {
                        double[] s = starts.get(i);
                        starts.add(new double[]{s[0] + push.getX(), s[1] + push.getY(), s[2] + push.getZ()});
                    }
                }
            }
            if (impulses != null && !impulses.isEmpty()) {
                int base = starts.size();
                for (double[] impulse : impulses) {
                    for (int i = 0; i < base; i++) {
                        double[] s = starts.get(i);
                        starts.add(new double[]{s[0] + impulse[0], s[1] + impulse[1], s[2] + impulse[2]});
                    }
                }
            }
            for (double[] s : starts) {
                for (int axis = 0; axis < 3; axis++) s[axis] = physics.clampMin(s[axis]);
            }
            return starts;
        }

        /** Sprinting as the server sees it and as the client last declared it, both when they differ. */
        boolean[] sprintStates() {
            boolean server = player.isSprinting();
            boolean declared = data.isLastDeclaredSprint();
            return server == declared ? new boolean[]{server} : new boolean[]{false, true};
        }

        /** An item in use (eating, drawing a bow, blocking) may scale the input to a fifth. */
        double[] inputScales() {
            long sinceUse = System.currentTimeMillis() - data.getLastUseItemTime();
            boolean using = player.isBlocking() || data.getLastUseItemTime() > 0L && sinceUse >= 0L && sinceUse <= ITEM_USE_MS;
            return using ? new double[]{1.0D, ITEM_USE_INPUT} : new double[]{1.0D};
        }

        /** A glide takes no movement input; every other mode tries each key. */
        int[] keys() {
            return mode == FlightMode.GLIDE ? new int[]{0} : KEYS;
        }

        private double sneakScale() {
            return sneaking ? MovementPhysics2.SNEAK_SLOWDOWN : 1.0D;
        }

        /** A jump starts only from the ground; in a fluid it is a swim up; a glide has none. */
        boolean[] jumpStates() {
            return switch (mode) {
                case GLIDE -> new boolean[]{false};
                case GROUND -> onGround ? new boolean[]{false, true} : new boolean[]{false};
                case WATER, LAVA -> new boolean[]{false, true};
            };
        }

        /** The move of one input from one start, after the collisions with the world. */
        double[] move(double[] start, int forward, int strafe, boolean jump, boolean sprint, double inputScale) {
            double vx = start[0];
            double vy = start[1];
            double vz = start[2];
            boolean allowStep = onGround;
            switch (mode) {
                case GLIDE -> {
                    double[] glided = glide(vx, vy, vz);
                    vx = glided[0];
                    vy = glided[1];
                    vz = glided[2];
                    allowStep = false;
                }
                case GROUND -> {
                    // The tick on foot is the engine's own (DeviationCalculator); a block the player
                    // is stuck in scales its move afterwards.
                    DeviationCalculator.SimulatedStep step = DeviationCalculator.simulate(physics, vx, vy, vz, forward,
                            strafe, yaw, jump, onGround, sneaking, sprint, slipperiness, speed, inputScale,
                            jumpBoost, slowFalling, climbable, onGround, world,
                            x, y, z, height);
                    if (stuck == null) return new double[]{step.dx, step.dy, step.dz};
                    return new double[]{step.dx * stuck[0], step.dy * stuck[1], step.dz * stuck[2]};
                }
                case WATER -> {
                    if (jump) vy += MovementPhysics2.WATER_JUMP_VERTICAL;
                    if (swimming) {
                        double lookY = look(yaw, pitch)[1];
                        double pull = lookY < -0.2D ? SWIM_DIVE_PULL : SWIM_PULL;
                        if (lookY <= 0.0D || jump || world.isFluid(floor(x), floor(y + height), floor(z), false)) {
                            vy += (lookY - vy) * pull;
                        }
                    }
                    double[] h = MovementPhysics.applyInput(vx, vz, yaw, forward, strafe,
                            waterAcceleration(sprint) * inputScale * sneakScale());
                    vx = h[0];
                    vz = h[1];
                }
                case LAVA -> {
                    if (jump) vy += MovementPhysics2.WATER_JUMP_VERTICAL;
                    double[] h = MovementPhysics.applyInput(vx, vz, yaw, forward, strafe,
                            MovementPhysics2.HORIZONTAL_AIR_ACCELERATION * inputScale * sneakScale());
                    vx = h[0];
                    vz = h[1];
                }
            }
            if (stuck != null) {
                vx *= stuck[0];
                vy *= stuck[1];
                vz *= stuck[2];
            }
            CollisionHelper.MovementResult result = CollisionHelper.resolveMovement(world, x, y, z, vx, vy, vz, height,
                    allowStep, CollisionUtil.stepHeightFor(physics));
            return new double[]{result.clippedX, result.clippedY, result.clippedZ};
        }

        /** Vanilla elytra flight: gravity against the lift of the pitch, then the turn toward the look. */
        private double[] glide(double vx, double vy, double vz) {
            double[] look = look(yaw, pitch);
            double pitchRad = Math.toRadians(pitch);
            double lookH = Math.hypot(look[0], look[2]);
            double speedH = Math.hypot(vx, vz);
            double cos = Math.cos(pitchRad);
            double lift = cos * cos;
            vy += gravity * (-1.0D + lift * GLIDE_LIFT_FACTOR);
            if (vy < 0.0D && lookH > 0.0D) {
                double dive = vy * -0.1D * lift;
                vx += look[0] * dive / lookH;
                vy += dive;
                vz += look[2] * dive / lookH;
            }
            if (pitchRad < 0.0D && lookH > 0.0D) {
                double climb = speedH * -Math.sin(pitchRad) * 0.04D;
                vx -= look[0] * climb / lookH;
                vy += climb * 3.2D;
                vz -= look[2] * climb / lookH;
            }
            if (lookH > 0.0D) {
                vx += (look[0] / lookH * speedH - vx) * 0.1D;
                vz += (look[2] / lookH * speedH - vz) * 0.1D;
            }
            return new double[]{vx * physics.elytraDrag, vy * physics.airDragY, vz * physics.elytraDrag};
        }

        /** Sneaking on the ground keeps the client on the edge it walks to: each axis may stop short. */
        void backOffFromEdge(double[] move, double ax, double az) {
            if (mode != FlightMode.GROUND || !sneaking || !onGround) return;
            if (move[0] * ax >= 0.0D && Math.abs(ax) < Math.abs(move[0])) move[0] = ax;
            if (move[2] * az >= 0.0D && Math.abs(az) < Math.abs(move[2])) move[2] = az;
        }

        /**
         * The model's own uncertainty: its base, a last move under the threshold below which the
         * client sends no position (its velocity is then not known), the player's effects, the
         * push of flowing fluid (read at the feet only, where vanilla averages the box) and the
         * timing of a firework.
         */
        double uncertainty() {
            double u = BASE_UNCERTAINTY + MovementEffects2.horizontalUncertainty(player);
            if (PhysicsMath.hypot3(previous[0], previous[1], previous[2]) < physics.skipThreshold) u += physics.skipThreshold;
            if (mode == FlightMode.WATER && world.fluidLevel(floor(x), floor(y), floor(z)) > 0) u += physics.fluidFlowScale;
            if (mode == FlightMode.LAVA && world.fluidLevel(floor(x), floor(y), floor(z)) > 0) u += physics.lavaFlowScale;
            if (mode == FlightMode.GLIDE && data.getLastFireworkBoost() > 0L) {
                u += MovementBoosts.fireworkBoostFactor(System.currentTimeMillis() - data.getLastFireworkBoost())
                        * MovementPhysics2.ELYTRA_BOOST_SPEED;
            }
            return u;
        }

        private double endOfTickVertical(double vy) {
            if (levitation >= 0) return MovementPhysics2.applyLevitation(vy, levitation) * physics.airDragY;
            return physics.endOfTickVertical(vy, gravity > 0.0D, false, gravity / physics.gravity);
        }

        /** Soul sand and honey slow what is left of the last move; soul speed boots undo it on soul blocks. */
        private double blockSpeedFactor() {
            Material feet = world.getBlockType(floor(x), floor(y), floor(z));
            Material below = feet == null || feet.isAir() || feet == Material.WATER || feet == Material.BUBBLE_COLUMN
                    ? world.getBlockType(floor(x), floor(y - 0.5000001D), floor(z)) : feet;
            if (!SpeedCheck.isBlockSpeedFactorSlow(below)) return 1.0D;
            if (below != Material.HONEY_BLOCK && MovementBoosts.soulSpeed(player, profile(player, data)) > 0) return 1.0D;
            return MovementPhysics2.SOUL_SAND_SPEED_MULTIPLIER;
        }

        private double soulSpeed(Material below) {
            if (below != Material.SOUL_SAND && below != Material.SOUL_SOIL) return 1.0D;
            return MovementBoosts.soulSpeedMultiplier(player, profile(player, data));
        }

        private double waterDrag(boolean sprint) {
            if (player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) return DOLPHIN_DRAG;
            double drag = sprint && physics.swimmingMechanic ? SPRINT_SWIM_DRAG : physics.waterDrag;
            double strider = depthStrider();
            return strider > 0.0D ? drag + (DEPTH_STRIDER_DRAG - drag) * strider / 3.0D : drag;
        }

        private double waterAcceleration(boolean sprint) {
            double acceleration = MovementPhysics2.HORIZONTAL_AIR_ACCELERATION;
            double strider = depthStrider();
            double attribute = sprint ? speed * MovementPhysics2.SPRINT_SPEED_MULTIPLIER : speed;
            return strider > 0.0D ? acceleration + (attribute - acceleration) * strider / 3.0D : acceleration;
        }

        /** The fall of water: a sixteenth of gravity since swimming came, all of it before; none sprinting. */
        private double waterGravity() {
            if (gravity <= 0.0D || physics.swimmingMechanic && player.isSprinting()) return 0.0D;
            return DeviationCalculator.waterGravity(physics);
        }

        private double depthStrider() {
            double level = MovementBoosts.depthStrider(player);
            return onGround ? level : level * 0.5D;
        }

        /** A cobweb, berry bush or powder snow in the player's box scales the tick's move. */
        private double[] stuckMultiplier() {
            double half = physics.playerWidth / 2.0D;
            for (int bx = floor(x - half); bx <= floor(x + half); bx++) {
                for (int by = floor(y); by <= floor(y + height); by++) {
                    for (int bz = floor(z - half); bz <= floor(z + half); bz++) {
                        Material type = world.getBlockType(bx, by, bz);
                        if (type == null) continue;
                        switch (type.name()) {
                            case "COBWEB": return new double[]{0.25D, 0.05D, 0.25D};
                            case "SWEET_BERRY_BUSH": return new double[]{0.8D, 0.75D, 0.8D};
                            case "POWDER_SNOW": return new double[]{0.9D, 1.5D, 0.9D};
                            default: break;
                        }
                    }
                }
            }
            return null;
        }

        private static boolean named(Material type, String[] names) {
            if (type == null) return false;
            String name = type.name();
            for (String part : names) {
                if (name.contains(part)) return true;
            }
            return false;
        }

        private static int floor(double value) {
            return (int) Math.floor(value);
        }
    }
}
