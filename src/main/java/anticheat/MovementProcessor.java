package anticheat;

import com.alpha.novaac.Main;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/**
 * The movement pipeline. Each move of a player on foot is predicted ({@link PredictionCache}, which
 * runs the plug-in's {@link PhysicsRunner}); the move's frame, with its event, is kept in the
 * player's data and the prediction goes to the checks of the player's {@link CheckSet} (and, when
 * no packet pipeline delivers rotations, the rotation too). Attacks
 * reach the attacker's checks as {@link PacketKind#ATTACK}. The checks hand the frame to the legacy
 * heuristics below, each of which judges the move by vanilla physics (gravity and drag, jump
 * velocity and height, ground and air acceleration, the item-use slowdown) against the player's
 * previous moves, fills a buffer and alerts through {@link Main#sendAlert} when it is full.
 */
public final class MovementProcessor implements Listener {

    /**
     * A server below 18 TPS marks the move's frame as lagging.
     */
    private static final double LOW_TPS = 18.0D;
    /** Slack of the gravity rules and of the speed rules, blocks per tick. */
    private static final double VERTICAL_TOLERANCE = 0.03D;
    private static final double SPEED_TOLERANCE = 0.03D;
    /** A block or more beyond what the speed rules allow in one move is blatant. */
    private static final double BLATANT_EXCESS = 1.0D;
    /** Half the player's width, and how far below the feet a block still holds them. */
    private static final double HALF_WIDTH = 0.3D;
    private static final double SUPPORT_DEPTH = 0.5D;
    /** A rise from the ground right after a move falling faster than this is a rebound. */
    private static final double REBOUND_FALL = -0.3D;
    /** A rise in the air of at least this much beyond gravity is a new jump. */
    private static final double AIR_IMPULSE = 0.2D;
    /** Using an item scales the input to a fifth; its use lasts up to this long. */
    private static final double ITEM_USE_SLOWDOWN = 0.2D;
    /**
     * An item counts as in use for up to 1600 ms after the last use.
     */
    private static final long ITEM_USE_MS = 1600L;
    /**
     * Depth of the gap scan, and the gap reported when no block is found.
     */
    private static final int GAP_SCAN = 16;
    /** Blocks and fluids in which gravity and ground rules do not hold. */
    private static final String[] MEDIA = {"WATER", "LAVA", "BUBBLE", "LADDER", "VINE", "SCAFFOLDING", "COBWEB",
            "POWDER_SNOW", "KELP", "SEAGRASS", "HONEY"};
    private static final String[] USABLE = {"BOW", "CROSSBOW", "SHIELD", "POTION", "MILK_BUCKET", "TRIDENT",
            "HONEY_BOTTLE", "SPYGLASS", "GOAT_HORN"};

    private final Main plugin;
    private final Map<UUID, History> histories = new ConcurrentHashMap<>();

    public MovementProcessor(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        // A teleport is no move (onTeleport restarts the history).
        if (event instanceof PlayerTeleportEvent) return;
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        // Moves across worlds are not judged and do not change the history.
        if (to == null || !plugin.isAnticheatEnabled() || !WorldComparison.sameWorld(from, to)) return;
        PlayerData data = plugin.getData(player);
        if (data == null) return;
        // The history is created on the player's first move.
        History history = histories.computeIfAbsent(player.getUniqueId(), id -> new History());
        // Without pipeline flags, movement checks stay on.
        DetectionSettings flags = plugin.pipelineFlags();
        // Ridden vehicles move through VehicleMoveListener and CheckSet.dispatchVehicleMove.
        if (player.isInsideVehicle() || flags != null && !flags.movement) {
            // Restarting means the first move on foot is not judged against vehicle or
            // disabled-pipeline moves.
            history.restart(to.getY());
            return;
        }
        PredictionContext ctx = PredictionCache.process(player, data, from, to);
        Vector motion = to.toVector().subtract(from.toVector());
        TpsMonitor tps = plugin.getTpsMonitor();
        // The frame is stored before the checks are dispatched, so they read this move's frame.
        // Without a prediction, the deviation is 0.
        data.setLastMoveFrame(new MoveFrame(from, to, motion, Math.hypot(motion.getX(), motion.getZ()), player.isOnGround(),
                data.isMobile(), ctx == null ? 0.0D : ctx.deviation(), tps != null && tps.getCurrentTPS() < LOW_TPS, event));
        if (ctx != null) {
            CheckSet checks = data.checks();
            checks.dispatchPostPrediction(ctx);
            // With PacketEvents the rotation packets reach the checks through the packet pipeline.
            boolean rotated = from.getYaw() != to.getYaw() || from.getPitch() != to.getPitch();
            if (rotated && !plugin.isUsingPacketEvents()) checks.dispatchRotation(ctx);
        }
        // A move the checks cancelled is not recorded in the history or for rollback.
        if (event.isCancelled()) return;
        Location end = event.getTo();
        // A changed destination means the player was put elsewhere, so the history starts again
        // from there.
        if (end == null || !end.equals(to)) {
            history.restart(end == null ? from.getY() : end.getY());
        } else {
            // Ground here comes from the blocks under the feet, not the client's claim.
            boolean ground = supported(to);
            history.record(motion, ground, to.getY(), player.isSprinting());
            // A rebound off a slime block or bed lasts until the player stands on ordinary ground.
            history.bounced = ground ? bouncy(to) : history.bounced;
            MovementRollbackManager rollback = plugin.getRollbackManager();
            if (rollback != null) rollback.recordMove(player, data, to);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        History history = histories.get(event.getPlayer().getUniqueId());
        // Monitor priority means only teleports that go ahead restart the history. A player with
        // no history yet has nothing to restart.
        if (history != null && event.getTo() != null) history.restart(event.getTo().getY());
    }

    /** A player's attack reaches the attacker's checks (the critical-hit check reads the damage event). */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only players as damagers, and only with the anticheat enabled.
        if (!(event.getDamager() instanceof Player attacker) || !plugin.isAnticheatEnabled()) return;
        PlayerData data = plugin.getData(attacker);
        if (data != null) data.checks().dispatchPacket(null, PacketKind.ATTACK, event);
    }

    public void cleanup(UUID uuid) {
        // A null id is ignored.
        if (uuid != null) histories.remove(uuid);
    }

    // ── Legacy heuristics ───────────────────────────────────────────────────

    /** Hover or rise in the air: an upward or level move that gravity and drag from the last move do not allow. */
    public void handleFlyCheck(Player player, PlayerData data, Vector motion, Location to, Location from,
                               PlayerMoveEvent event, double simDeviation, boolean mobile) {
        History history = motion == null ? null : judged(player, data);
        // Without motion or a judgeable history, or when standing, in a medium or after a bounce,
        // the buffer eases instead.
        if (history == null || to == null || from == null || supported(to) || inMedium(to) || inMedium(from)
                || history.bounced) {
            relax(data, "FlyHover", 0.25D);
            return;
        }
        double dy = motion.getY();
        // The take-off from the ground is the jump rules' to judge.
        if (history.lastGround && dy <= jumpVelocity(player) + VERTICAL_TOLERANCE) return;
        // The vertical speed gravity and drag leave from the last move.
        double expected = MovementPhysics2.endOfTickVertical(history.lastDy, true, MovementPhysics2.GRAVITY);
        // Any fall faster than 0.01 passes. Touch clients get 0.06 of slack instead of 0.03.
        if (dy < -0.01D || dy - expected <= VERTICAL_TOLERANCE + (mobile ? 0.03D : 0.0D)) {
            relax(data, "FlyHover", 0.25D);
            return;
        }
        // The simulation's own deviation for the move adds weight.
        flag(player, data, "FlyHover", 1.0D + Math.min(1.0D, Math.max(0.0D, simDeviation)), 3.0D, "Fly",
                String.format(Locale.ROOT, "hover: dy %.3f, gravity allows %.3f, %d ticks in the air",
                        dy, expected, history.airTicks + 1), event);
    }

    /** Glide: falling slower than gravity and drag allow, tick after tick. */
    public void handleGlideJumpPatternCheck(Player player, PlayerData data, Vector motion, Location to, Location from,
                                            PlayerMoveEvent event) {
        History history = motion == null ? null : judged(player, data);
        if (history == null || to == null || from == null || supported(to) || inMedium(to) || inMedium(from)) {
            relax(data, "Glide", 0.25D);
            return;
        }
        double dy = motion.getY();
        double expected = MovementPhysics2.endOfTickVertical(history.lastDy, true, MovementPhysics2.GRAVITY);
        // Level and rising moves are the fly rule's; the first air ticks belong to the take-off.
        if (dy >= -0.01D || history.airTicks < 2 || dy - expected <= VERTICAL_TOLERANCE) {
            relax(data, "Glide", 0.25D);
            return;
        }
        flag(player, data, "Glide", 1.0D, 4.0D, "Fly (Glide)",
                String.format(Locale.ROOT, "falls %.3f, gravity gives %.3f", dy, expected), event);
    }

    /** A second jump in the air: a fresh upward push while nothing is under the player. */
    public void handleAirJumpCheck(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        History history = motion == null ? null : judged(player, data);
        // Without an event, the start is rebuilt from the end and the motion.
        Location to = endOf(player, event);
        Location from = startOf(to, motion, event);
        // Both ends must be unsupported and the last move in the air, so a take-off from the
        // ground never counts.
        if (history == null || to == null || history.lastGround || supported(to) || supported(from)
                || inMedium(to) || inMedium(from)) {
            relax(data, "AirJump", 0.25D);
            return;
        }
        double dy = motion.getY();
        double expected = MovementPhysics2.endOfTickVertical(history.lastDy, true, MovementPhysics2.GRAVITY);
        // The rise must be at least 0.2 and also at least 0.2 beyond what gravity leaves.
        if (dy < AIR_IMPULSE || dy - expected < AIR_IMPULSE) {
            relax(data, "AirJump", 0.25D);
            return;
        }
        flag(player, data, "AirJump", 1.0D, 2.0D, "AirJump",
                String.format(Locale.ROOT, "jumped in the air: dy %.3f, gravity allows %.3f after %d air ticks",
                        dy, expected, history.airTicks), event);
    }

    /** A jump higher than the jump velocity (with jump boost) lifts the player, or a take-off faster than it. */
    public void handleHighJumpCheck(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        History history = motion == null ? null : judged(player, data);
        Location to = endOf(player, event);
        if (history == null || to == null || supported(to) || inMedium(to) || history.bounced) {
            relax(data, "HighJump", 0.25D);
            return;
        }
        double velocity = jumpVelocity(player);
        double dy = motion.getY();
        // Height above the last place stood.
        double height = to.getY() - history.groundY;
        double maxHeight = jumpHeight(velocity) + VERTICAL_TOLERANCE;
        // A rise right after a fall is a rebound, which the bounce rule judges.
        boolean takeOff = history.lastGround && history.lastDy > REBOUND_FALL && dy > velocity + VERTICAL_TOLERANCE;
        // Either a take-off above the jump velocity or a top above the jump height flags.
        if (!takeOff && height <= maxHeight) {
            relax(data, "HighJump", 0.25D);
            return;
        }
        flag(player, data, "HighJump", 1.0D, 2.0D, "HighJump",
                String.format(Locale.ROOT, "jump dy %.3f (max %.3f), %.3f above ground (max %.3f)",
                        dy, velocity, height, maxHeight), event);
    }

    /** A rebound from ground that does not bounce: rising faster than a jump right after a fall. */
    public void handleBounceHackCheck(Player player, PlayerData data, Vector motion, Location from, PlayerMoveEvent event) {
        History history = motion == null ? null : judged(player, data);
        // Needs a landing from a fall faster than 0.3, a rise above the jump velocity, and support
        // under the start that does not bounce.
        if (history == null || from == null || !history.lastGround || history.lastDy > REBOUND_FALL
                || motion.getY() <= jumpVelocity(player) + VERTICAL_TOLERANCE || !supported(from) || bouncy(from)
                || inMedium(from)) {
            relax(data, "Bounce", 0.25D);
            return;
        }
        flag(player, data, "Bounce", 1.0D, 2.0D, "HighJump (Bounce)",
                String.format(Locale.ROOT, "rebound dy %.3f after falling %.3f on %s",
                        motion.getY(), history.lastDy, typeAt(from, -0.2D).name()), event);
    }

    /** Walking on a liquid: level or barely bobbing moves, or a ground claim, on the surface of water or lava. */
    public void handleJesusCheck(Player player, PlayerData data, Location to, Location from, Vector motion,
                                 PlayerMoveEvent event, boolean mobile) {
        // On the surface means liquid just below the feet and none just above. Standing on a
        // block, swimming or being exempt eases the buffer by a full 1.
        if (data == null || to == null || motion == null || exempt(player, data) || player.isInWater() || player.isSwimming()
                || !liquid(typeAt(to, -0.1D)) || liquid(typeAt(to, 0.1D)) || supported(to)) {
            relax(data, "Jesus", 1.0D);
            return;
        }
        double dy = motion.getY();
        double horizontal = Math.hypot(motion.getX(), motion.getZ());
        boolean groundClaim = player.isOnGround();
        boolean micro = MovementChecks.microShift(dy, horizontal);
        // Touch clients bob less evenly, so only their ground claims count.
        if (!groundClaim && (mobile || !micro && !MovementChecks.surfaceMotion(dy, horizontal))) {
            relax(data, "Jesus", 0.5D);
            return;
        }
        // The limit of 8 needs several moves; the weight depends on the ground claim and the tiny
        // shift.
        flag(player, data, "Jesus", MovementChecks.jesusBufferAdd(groundClaim, micro), 8.0D, "Jesus",
                String.format(Locale.ROOT, "on %s: speed %.3f, dy %.4f%s", typeAt(to, -0.1D).name(), horizontal, dy,
                        groundClaim ? ", claims ground" : ""), event);
    }

    /** No fall: the client claims ground while falling with nothing under its feet, so no fall damage builds. */
    public void handleNoFallCheck(Player player, PlayerData data, Location to, PlayerMoveEvent event) {
        // Needs no motion; the ground claim comes from the player.
        History history = judged(player, data);
        if (history == null || to == null || !player.isOnGround() || supported(to) || inMedium(to)) {
            relax(data, "NoFall", 0.25D);
            return;
        }
        Location from = event != null ? event.getFrom() : null;
        // Without an event, the last recorded vertical move stands in for this one.
        double dy = from == null ? history.lastDy : to.getY() - from.getY();
        // A fall means this move or the last dropped more than 0.08, e.g. dy -0.05 after lastDy
        // -0.2.
        if (dy >= -0.08D && history.lastDy >= -0.08D) {
            relax(data, "NoFall", 0.25D);
            return;
        }
        flag(player, data, "NoFall", 1.0D, 3.0D, "NoFall",
                String.format(Locale.ROOT, "claims ground %.2f blocks above the nearest block while falling (dy %.3f)",
                        gapBelow(to), dy), event);
    }

    /** No slow: moving on the ground faster than using an item (eating, blocking, drawing a bow) allows. */
    public void handleNoSlowCheck(Player player, PlayerData data, Vector motion, PlayerMoveEvent event) {
        History history = motion == null ? null : judged(player, data);
        Location to = endOf(player, event);
        Location from = startOf(to, motion, event);
        // Only ground-to-ground moves while using an item.
        if (history == null || to == null || !usingItem(player, data) || !history.lastGround || !supported(to)
                || inMedium(to)) {
            relax(data, "NoSlow", 0.25D);
            return;
        }
        double slipperiness = MovementPhysics2.slipperinessFor(typeAt(from, -0.5D).name());
        double attribute = MovementPhysics2.MOVEMENT_SPEED_BASE * MovementEffects2.movementSpeedMultiplier(player);
        // Friction carries the last speed, and a non-sprinting ground acceleration is scaled to a
        // fifth, plus 0.03 of slack.
        double allowed = history.lastH * slipperiness * MovementPhysics2.AIR_DRAG_XZ
                + MovementPhysics2.groundAcceleration(attribute, slipperiness, false) * ITEM_USE_SLOWDOWN + SPEED_TOLERANCE;
        double horizontal = Math.hypot(motion.getX(), motion.getZ());
        if (horizontal <= allowed) {
            relax(data, "NoSlow", 0.25D);
            return;
        }
        flag(player, data, "NoSlow", 1.0D, 4.0D, "NoSlow",
                String.format(Locale.ROOT, "speed %.3f while using an item, allowed %.3f", horizontal, allowed), event);
    }

    /**
     * Speed: more horizontal distance than the ground or air acceleration from the last move allows
     * (ground friction of the blocks left and entered, sprint, a sprint jump's boost, speed effects).
     * Where the client's ground claim and the blocks disagree, the larger allowance is used.
     */
    public void handleSpeedCheck(Player player, PlayerData data, Vector motion, double horizontal, Location from,
                                 Location to, boolean onGround, PlayerMoveEvent event) {
        History history = motion == null ? null : judged(player, data);
        if (history == null || from == null || to == null || inMedium(to) || inMedium(from)) {
            relax(data, "Speed", 0.25D);
            return;
        }
        // Either the server's or the client's last declared sprint counts.
        boolean sprinting = player.isSprinting() || data.isLastDeclaredSprint();
        double attribute = MovementPhysics2.MOVEMENT_SPEED_BASE * MovementEffects2.movementSpeedMultiplier(player);
        // A sprint toggle within the last two moves is passed on, as is a landing.
        double ground = MovementPredictor.bestCaseExpected(new MovementPredictor.PredictionContext(history.lastH,
                MovementPhysics2.slipperinessFor(typeAt(from, -0.5D).name()) * MovementPhysics2.AIR_DRAG_XZ,
                MovementPhysics2.slipperinessFor(typeAt(to, -0.5D).name()) * MovementPhysics2.AIR_DRAG_XZ,
                attribute, sprinting, history.sinceSprintToggle <= 2, history.landed));
        // The sprint-jump boost applies only to a rising move that ends in the air.
        if (sprinting && motion.getY() > 0.0D && !supported(to)) ground += MovementPhysics2.SPRINT_JUMP_HORIZONTAL_BOOST;
        double air = history.lastH * MovementPhysics2.AIR_DRAG_XZ + MovementPhysics2.airAcceleration(sprinting);
        // When the last move and this one agree on ground, that case's allowance is used. When
        // they disagree, the larger of the two is used.
        double expected = history.lastGround == onGround ? (onGround ? ground : air) : Math.max(ground, air);
        double allowed = expected + SPEED_TOLERANCE;
        double excess = horizontal - allowed;
        if (excess <= 0.0D) {
            relax(data, "Speed", 0.25D);
            return;
        }
        // Weight is 1 + 10 × excess, capped at 4. An excess of 0.05 adds 1.5; 0.3 or more adds the
        // whole limit at once.
        flag(player, data, "Speed", 1.0D + Math.min(3.0D, excess * 10.0D), 4.0D, "Speed",
                String.format(Locale.ROOT, "%sspeed %.3f, allowed %.3f (%s)", excess >= BLATANT_EXCESS ? "blatant " : "",
                        horizontal, allowed, history.lastGround ? "ground" : "air"), event);
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /** The player's history when the move is theirs to judge: not exempt, and after a first move. */
    private History judged(Player player, PlayerData data) {
        // A null result means the move is not judged.
        if (player == null || data == null || exempt(player, data)) return null;
        History history = histories.get(player.getUniqueId());
        // Nothing is judged until a move has been recorded after creation or a restart.
        return history != null && history.known ? history : null;
    }

    /** Flight, creative or spectator, riding or bypass; gliding, riptide, climbing, levitation or slow falling; after a teleport or a push. */
    private static boolean exempt(Player player, PlayerData data) {
        return data.isMovementExempt() || data.isTeleportExempt() || data.isVelocityExempt()
                || player.isGliding() || player.isRiptiding() || player.isClimbing()
                || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
    }

    private void flag(Player player, PlayerData data, String buffer, double add, double limit, String check, String info,
                      PlayerMoveEvent event) {
        // After an alert, the buffer drops to a third of the limit, e.g. 3 becomes 1, so fewer
        // flags trigger the next alert.
        data.incrementBuffer(buffer, add);
        if (data.getBuffer(buffer) < limit) return;
        data.setBuffer(buffer, limit / 3.0D);
        plugin.sendAlert(player, check, info, event);
    }

    private static void relax(PlayerData data, String buffer, double amount) {
        if (data != null) data.decrementBuffer(buffer, amount);
    }

    private static Location endOf(Player player, PlayerMoveEvent event) {
        // Without an event's destination, the player's current location is used.
        return event != null && event.getTo() != null ? event.getTo() : player == null ? null : player.getLocation();
    }

    private static Location startOf(Location to, Vector motion, PlayerMoveEvent event) {
        if (event != null) return event.getFrom();
        return to == null || motion == null ? null : to.clone().subtract(motion.getX(), motion.getY(), motion.getZ());
    }

    /** A block under a corner of the feet, down to the support depth, that can be stood on. */
    private static boolean supported(Location feet) {
        World world = feet.getWorld();
        // With no world, the feet count as supported, so rules that skip supported moves skip.
        if (world == null) return true;
        // The 0.001 moves feet at exactly y=64.0 to block 63, the one stood on, rather than 64.
        // The scan goes down to floor(63.5) = 63.
        int top = (int) Math.floor(feet.getY() - 0.001D);
        int bottom = (int) Math.floor(feet.getY() - SUPPORT_DEPTH);
        for (double dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx += 2 * HALF_WIDTH) {
            for (double dz = -HALF_WIDTH; dz <= HALF_WIDTH; dz += 2 * HALF_WIDTH) {
                int x = (int) Math.floor(feet.getX() + dx);
                int z = (int) Math.floor(feet.getZ() + dz);
                for (int y = top; y >= bottom; y--) {
                    if (!world.getBlockAt(x, y, z).isPassable()) return true;
                }
            }
        }
        return false;
    }

    /** Blocks from the feet down to the first block that can be stood on (up to 16). */
    private static double gapBelow(Location feet) {
        World world = feet.getWorld();
        int top = (int) Math.floor(feet.getY() - 0.001D);
        for (int y = top; y > top - GAP_SCAN; y--) {
            // The gap runs to the block's top, e.g. feet at 70.0 over a block at 65 give 70 - 66 =
            // 4.
            if (!world.getBlockAt(feet.getBlockX(), y, feet.getBlockZ()).isPassable()) return feet.getY() - (y + 1);
        }
        return GAP_SCAN;
    }

    private static Material typeAt(Location feet, double dy) {
        World world = feet.getWorld();
        if (world == null) return Material.AIR;
        return world.getBlockAt(feet.getBlockX(), (int) Math.floor(feet.getY() + dy), feet.getBlockZ()).getType();
    }

    /** A fluid or climbable block under, at or over the feet, where gravity and ground rules do not hold. */
    private static boolean inMedium(Location feet) {
        // Tests below the feet, at them and one block up. The names match by substring, so for
        // example KELP also matches KELP_PLANT.
        for (double dy : new double[] {-0.2D, 0.0D, 1.0D}) {
            String name = typeAt(feet, dy).name();
            for (String medium : MEDIA) {
                if (name.contains(medium)) return true;
            }
        }
        return false;
    }

    private static boolean liquid(Material type) {
        String name = type.name();
        // Only the exact fluid names count.
        return name.equals("WATER") || name.equals("LAVA");
    }

    private static boolean bouncy(Location feet) {
        String name = typeAt(feet, -0.2D).name();
        // Any bed colour matches by its suffix.
        return name.equals("SLIME_BLOCK") || name.endsWith("_BED");
    }

    /** Blocking, or within an item's use time of using one that is used over time (food, bow, shield, potion …). */
    private static boolean usingItem(Player player, PlayerData data) {
        if (player.isBlocking()) return true;
        // More than 1600 ms since the last use means no item is in use.
        if (System.currentTimeMillis() - data.getLastUseItemTime() > ITEM_USE_MS) return false;
        ItemStack held = player.getInventory().getItemInMainHand();
        if (held == null) return false;
        Material type = held.getType();
        // Any edible item counts, on top of the named ones.
        if (type.isEdible()) return true;
        for (String usable : USABLE) {
            if (type.name().equals(usable)) return true;
        }
        return false;
    }

    private static double jumpVelocity(Player player) {
        PotionEffect boost = player.getPotionEffect(PotionEffectType.JUMP_BOOST);
        // Each Jump Boost level adds 0.1; amplifier 1 (level II) adds 0.2.
        return MovementPhysics2.JUMP_UPWARDS_MOTION + (boost == null ? 0.0D : 0.1D * (boost.getAmplifier() + 1));
    }

    /** Height of a jump's top above the take-off, by gravity and drag from the jump velocity. */
    private static double jumpHeight(double velocity) {
        double height = 0.0D;
        // Adds each tick's rise while the speed is positive; the tick that turns it non-positive
        // is not added.
        for (double v = velocity; v > 0.0D; v = MovementPhysics2.endOfTickVertical(v, true, MovementPhysics2.GRAVITY)) {
            height += v;
        }
        return height;
    }

    /** A player's moves on foot before the one being judged. */
    private static final class History {
        boolean known;
        double lastDy;
        double lastH;
        /** The last move ended on something that holds the player; {@link #landed} if it began in the air. */
        boolean lastGround = true;
        boolean landed;
        /** Moves in a row that ended in the air. */
        int airTicks;
        /** In the air after standing on a bouncy block (slime, bed). */
        boolean bounced;
        /** Height of the last place the player stood. */
        double groundY;
        boolean lastSprinting;
        /**
         * Starts far beyond 2, so no sprint toggle counts as recent; half of MAX_VALUE leaves room
         * to count up.
         */
        int sinceSprintToggle = Integer.MAX_VALUE / 2;

        void record(Vector motion, boolean ground, double y, boolean sprinting) {
            // A landing needs a known history and a move from the air onto ground.
            landed = known && ground && !lastGround;
            lastDy = motion.getY();
            lastH = Math.hypot(motion.getX(), motion.getZ());
            airTicks = ground ? 0 : airTicks + 1;
            if (ground) groundY = y;
            lastGround = ground;
            // Counts moves since sprinting last changed.
            sinceSprintToggle = sprinting != lastSprinting ? 0 : sinceSprintToggle + 1;
            lastSprinting = sprinting;
            known = true;
        }

        /** After a teleport, a setback or a ride: the next move starts the history again from standing at {@code y}. */
        void restart(double y) {
            // Sprint state is kept across a restart.
            known = false;
            lastDy = 0.0D;
            lastH = 0.0D;
            lastGround = true;
            landed = false;
            airTicks = 0;
            bounced = false;
            groundY = y;
        }
    }
}
