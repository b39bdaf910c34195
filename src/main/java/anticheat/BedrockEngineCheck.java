/*
 * Runs simple movement and reach rules for players flagged as Bedrock. Each move first updates a
 * per-player timer balance. Unless the player is exempt (for example flying, gliding, riding, in
 * creative or spectator, or recently teleported or knocked back), the move is then tested for
 * horizontal speed, rise above take-off, hovering and ground claims while falling. Attacks are
 * tested for reach to the target's hitbox. Per-player state lives in a map cleared on quit, and
 * each rule is switched by its own bedrock check name and scored through its own buffer.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.BoundingBox;

/**
 * The movement and reach rules for Bedrock players, whom the Java prediction engine leaves out:
 * speed, jump height, hovering (fly), claiming ground in mid-air while falling (fall), more moves
 * than ticks (timer) and hits from beyond reach. Each rule is the check of that name in the
 * "bedrock" category and flags through its own buffer.
 */
public final class BedrockEngineCheck implements Listener {

    private static final double MAX_HORIZONTAL = 0.75;
    private static final double JUMP_HEIGHT = 1.3;
    private static final int MAX_HOVER_MOVES = 10;
    /** Timer balance: milliseconds of moves ahead of the clock before a flag, and the lag credit kept. */
    private static final double TIMER_AHEAD_MS = 300.0;
    /**
     * The balance never drops below this, so a long pause banks at most one second of extra moves.
     */
    private static final double TIMER_CREDIT_MS = -1000.0;
    private static final double REACH = 3.3;
    /**
     * Half of a 0.6-block-wide hitbox, used for the foot corners and the fallback target box.
     */
    private static final double HALF_WIDTH = 0.3;

    private final Main plugin;
    private final Map<UUID, State> states = new ConcurrentHashMap<>();

    private static final class State {
        /**
         * Starts true so the first airborne move is taken as a take-off.
         */
        boolean wasOnGround = true;
        double airStartY;
        /**
         * When true, the jump rule is stopped until the next take-off; it is set after a flag, for
         * a legal bounce, or while exempt.
         */
        boolean jumpFlagged;
        int hoverMoves;
        long lastMoveTime;
        double timerBalance;
    }

    public BedrockEngineCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        PlayerData data = plugin.getData(player);
        Location from = event.getFrom();
        Location to = event.getTo();
        if (data == null || !data.isBedrockPlayer() || to == null || !WorldComparison.sameWorld(from, to)) return;
        State state = states.computeIfAbsent(player.getUniqueId(), id -> new State());
        long now = System.currentTimeMillis();
        // The timer runs before the exemption test, so exempt moves still count toward the
        // balance.
        checkTimer(player, data, state, now, event);

        boolean onGround = player.isOnGround();
        boolean exempt = GameModes.isCreativeOrSpectator(player) || player.isFlying() || player.getAllowFlight()
                || player.isGliding() || player.isRiptiding() || player.isInsideVehicle()
                || data.isTeleportExempt() || data.isVelocityExempt() || data.wasRecentlyDamagedWithVelocity();
        if (!exempt) {
            double dy = to.getY() - from.getY();
            checkSpeed(player, data, from, to, event);
            checkJump(player, data, state, from, to, onGround, event);
            checkFly(player, data, state, to, dy, onGround, event);
            checkFall(player, data, to, dy, onGround, event);
        } else {
            state.hoverMoves = 0;
            // Marks the current airtime as judged, so rise gained under an exemption is not
            // measured once the exemption ends.
            state.jumpFlagged = true;
        }
        // Updated last so the jump rule compares this move against the previous move's ground
        // state.
        state.wasOnGround = onGround;
    }

    @EventHandler(ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player attacker)
                || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) return;
        PlayerData data = plugin.getData(attacker);
        if (data == null || !data.isBedrockPlayer() || !GameModes.isSurvival(attacker)) return;
        if (!plugin.isCheckEnabled("bedrock", "reach")) return;
        Entity target = event.getEntity();
        Location eye = attacker.getEyeLocation();
        if (target == null || eye == null || !WorldComparison.sameWorld(eye, target.getLocation())) return;

        double distance = distanceToBox(eye, target);
        // The target has moved on by the attacker's ping: up to 0.3 blocks a tick, at most 1.5.
        double limit = REACH + Math.min(1.5, 0.3 * data.getPing() / 50.0);
        String key = "BedrockReach";
        // Example: at 100 ms ping the limit is 3.3 + 0.6 = 3.9, and from 300 ms ping on it stays
        // at 4.8.
        if (distance > limit) {
            // A hit more than a block past the limit adds 2, so it alerts at once from an empty
            // buffer.
            data.incrementBuffer(key, distance > limit + 1.0 ? 2.0 : 1.0);
            if (data.getBuffer(key) >= 2.0) {
                plugin.sendAlert(attacker, key, String.format("distance=%.2f max=%.2f", distance, limit), event);
                data.setBuffer(key, 0.5);
            }
        } else {
            data.decrementBuffer(key, 0.25);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        states.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Each move is worth one 50 ms tick, and the balance gains 50 minus the real gap. Example:
     * moves 40 ms apart add 10 each, so about 31 in a row pass 300 ms. The first move only records
     * its time.
     */
    private void checkTimer(Player player, PlayerData data, State state, long now, PlayerMoveEvent event) {
        if (state.lastMoveTime > 0L) {
            state.timerBalance = Math.max(TIMER_CREDIT_MS, state.timerBalance + 50.0 - (now - state.lastMoveTime));
        }
        state.lastMoveTime = now;
        // During a lag spike the balance is kept rather than reset, so it can alert once the spike
        // ends.
        if (state.timerBalance <= TIMER_AHEAD_MS || data.isLagSpiking()) return;
        // The reset happens even when the timer check is disabled.
        state.timerBalance = 0.0;
        if (plugin.isCheckEnabled("bedrock", "timer")) {
            plugin.sendAlert(player, "BedrockTimer", "moves ahead of the clock by over " + (int) TIMER_AHEAD_MS + "ms", event);
        }
    }

    private void checkSpeed(Player player, PlayerData data, Location from, Location to, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("bedrock", "speed")) return;
        String key = "BedrockSpeed";
        double horizontal = Math.hypot(to.getX() - from.getX(), to.getZ() - from.getZ());
        // Example: Speed II gives 0.75 × 1.4 = 1.05. Ice or slime doubles that, and liquid,
        // climbable blocks or Dolphin's Grace multiply it by 1.5.
        double limit = MAX_HORIZONTAL * (1.0 + 0.2 * level(player, PotionEffectType.SPEED));
        Material below = blockBelow(from);
        if (below.name().contains("ICE") || below.name().equals("SLIME_BLOCK")) limit *= 2.0;
        if (isSpecial(from) || player.hasPotionEffect(PotionEffectType.DOLPHINS_GRACE)) limit *= 1.5;
        if (horizontal > limit) {
            // A move adds its ratio to the limit, at most 3, so one move alone cannot pass 3 from
            // an empty buffer.
            data.incrementBuffer(key, Math.min(3.0, horizontal / limit));
            if (data.getBuffer(key) > 3.0) {
                plugin.sendAlert(player, key, String.format("speed=%.2f max=%.2f", horizontal, limit), event);
                data.setBuffer(key, 1.0);
            }
        } else {
            data.decrementBuffer(key, 0.05);
        }
    }

    private void checkJump(Player player, PlayerData data, State state, Location from, Location to,
                           boolean onGround, PlayerMoveEvent event) {
        if (state.wasOnGround && !onGround) {
            state.airStartY = from.getY();
            // A bounce from a slime block or a bed, climbing or swimming raises the player legally.
            Material below = blockBelow(from);
            // A take-off from slime, a bed, or a liquid or climbable block skips the whole
            // airtime.
            state.jumpFlagged = below.name().equals("SLIME_BLOCK") || below.name().endsWith("_BED") || isSpecial(from);
        }
        if (onGround || state.jumpFlagged || !plugin.isCheckEnabled("bedrock", "jump")
                || player.hasPotionEffect(PotionEffectType.LEVITATION) || isSpecial(to)) return;
        double rise = to.getY() - state.airStartY;
        double limit = JUMP_HEIGHT + 0.6 * level(player, PotionEffectType.JUMP_BOOST);
        if (rise <= limit) return;
        // Only one flag is raised per airtime, and at 1.2 per flag two flagged jumps reach the
        // alert level of 2.
        state.jumpFlagged = true;
        String key = "BedrockJump";
        data.incrementBuffer(key, 1.2);
        if (data.getBuffer(key) >= 2.0) {
            plugin.sendAlert(player, key, String.format("rise=%.2f max=%.2f", rise, limit), event);
            data.setBuffer(key, 0.5);
        }
    }

    private void checkFly(Player player, PlayerData data, State state, Location to, double dy,
                          boolean onGround, PlayerMoveEvent event) {
        if (!plugin.isCheckEnabled("bedrock", "fly")) return;
        boolean supported = onGround || nearSupport(to) || player.isClimbing()
                || player.hasPotionEffect(PotionEffectType.LEVITATION) || player.hasPotionEffect(PotionEffectType.SLOW_FALLING);
        // Falling by more than 0.03 in a move is not hovering and resets the count, just as any
        // support does.
        if (supported || dy <= -0.03) {
            state.hoverMoves = 0;
            data.decrementBuffer("BedrockFly", 0.05);
            return;
        }
        // The eleventh unsupported, non-falling move in a row flags, and the count then restarts.
        if (++state.hoverMoves <= MAX_HOVER_MOVES) return;
        state.hoverMoves = 0;
        String key = "BedrockFly";
        data.incrementBuffer(key, 1.0);
        // One increment reaches 1.0, so each flag alerts unless the buffer stood below zero.
        if (data.getBuffer(key) >= 1.0) {
            plugin.sendAlert(player, key, String.format("hovered %d moves in the air (dy=%.3f)", MAX_HOVER_MOVES, dy), event);
            data.setBuffer(key, 0.0);
        }
    }

    /** Claims ground while falling with nothing under the feet: the client hides its fall. */
    private void checkFall(Player player, PlayerData data, Location to, double dy, boolean onGround, PlayerMoveEvent event) {
        // Requires a claimed ground state, a drop of more than 0.08 in this move and no block
        // within 0.6 below; from an empty buffer, the third such move alerts.
        if (!onGround || dy >= -0.08 || !plugin.isCheckEnabled("bedrock", "fall")
                || nearSupport(to) || player.isClimbing()) return;
        String key = "BedrockFall";
        data.incrementBuffer(key, 1.0);
        if (data.getBuffer(key) > 2.0) {
            plugin.sendAlert(player, key, String.format("on ground in mid-air, dy=%.2f", dy), event);
            data.setBuffer(key, 0.5);
        }
    }

    private static int level(Player player, PotionEffectType type) {
        PotionEffect effect = player.getPotionEffect(type);
        // Amplifier 0 is level 1, and no effect is level 0.
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    private static Material blockBelow(Location feet) {
        // Sampling 0.01 under the feet picks the block stood on when the feet rest exactly on its
        // top face.
        return feet.getWorld().getBlockAt(feet.getBlockX(), (int) Math.floor(feet.getY() - 0.01), feet.getBlockZ()).getType();
    }

    /** A solid or special block under any corner of the player's feet, down to 0.6 below them. */
    private static boolean nearSupport(Location feet) {
        World world = feet.getWorld();
        // Checks eight blocks: the four foot corners, once just below the feet and once 0.6 below.
        for (double y : new double[] {feet.getY() - 0.01, feet.getY() - 0.6}) {
            for (double dx : new double[] {-HALF_WIDTH, HALF_WIDTH}) {
                for (double dz : new double[] {-HALF_WIDTH, HALF_WIDTH}) {
                    Material type = world.getBlockAt((int) Math.floor(feet.getX() + dx), (int) Math.floor(y),
                            (int) Math.floor(feet.getZ() + dz)).getType();
                    if (type.isSolid() || special(type)) return true;
                }
            }
        }
        return false;
    }

    /** In or beside a liquid, a climbable block or a cobweb at the feet or the head. */
    private static boolean isSpecial(Location feet) {
        World world = feet.getWorld();
        for (double y : new double[] {feet.getY(), feet.getY() + 1.0}) {
            // Checks the block at the feet and the one above it.
            if (special(world.getBlockAt(feet.getBlockX(), (int) Math.floor(y), feet.getBlockZ()).getType())) return true;
        }
        return false;
    }

    private static boolean special(Material type) {
        String name = type.name();
        // Matching is by name, so every material whose name contains WATER or LAVA, or ends in
        // VINE or VINES, counts.
        return name.contains("WATER") || name.contains("LAVA") || name.equals("BUBBLE_COLUMN") || name.equals("LADDER")
                || name.endsWith("VINE") || name.endsWith("VINES") || name.equals("COBWEB") || name.equals("SCAFFOLDING")
                || name.equals("POWDER_SNOW") || name.equals("HONEY_BLOCK");
    }

    /** Distance from the eye to the nearest point of the target's hitbox. */
    private static double distanceToBox(Location eye, Entity target) {
        BoundingBox box = target.getBoundingBox();
        // Without a bounding box, the box is built 0.6 wide from the target's feet up to its
        // height.
        if (box == null) {
            Location at = target.getLocation();
            box = new BoundingBox(at.getX() - HALF_WIDTH, at.getY(), at.getZ() - HALF_WIDTH,
                    at.getX() + HALF_WIDTH, at.getY() + target.getHeight(), at.getZ() + HALF_WIDTH);
        }
        // On each axis the gap is zero when the eye lies within the box's span. Example: an eye at
        // x 0 and a box spanning x 2 to 2.6 give dx 2.
        double dx = Math.max(0.0, Math.max(box.getMinX() - eye.getX(), eye.getX() - box.getMaxX()));
        double dy = Math.max(0.0, Math.max(box.getMinY() - eye.getY(), eye.getY() - box.getMaxY()));
        double dz = Math.max(0.0, Math.max(box.getMinZ() - eye.getZ(), eye.getZ() - box.getMaxZ()));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
