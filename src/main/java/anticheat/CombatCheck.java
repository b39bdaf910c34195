/*
 * Collects per-player state from Bukkit events for the combat judgements. Moves and teleports
 * record positions in the plugin's entity position buffer, and each rotating move adds a capped
 * yaw and pitch sample. Teleport times, critical-hop buffers and rotation samples sit in
 * concurrent maps keyed by player id and are dropped on quit. Move, teleport and swing listeners
 * run at MONITOR, after other handlers decide, while the attack handler runs at HIGH so it can
 * still cancel or scale damage. handleCriticalsCheck has no @EventHandler and runs only when
 * called with the attacker's data.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * The combat processor. From the same move events the movement processor sees it records every
 * player's positions ({@link PositionHistory2}) and rotations; on each direct melee hit of a player
 * it queues the reach judgement, runs {@link CombatChecks}, scores the attacker's recent aim
 * ({@link AimScorer}), applies the click damage limiter and the probability mitigation. It also
 * flags yaw modulo resets ({@link YawRotationCheck}) and, for {@link CriticalsCheck}, critical hits
 * from hops no real jump makes.
 */
public final class CombatCheck implements Listener {
    /**
     * Samples beyond this count are dropped oldest first, so the aim score reads at most the last
     * 40 rotating moves.
     */
    private static final int ROTATION_SAMPLES = 40;
    /**
     * InvalidYaw is not judged within this many milliseconds of the player's last teleport.
     */
    private static final long TELEPORT_GRACE_MS = 1000L;
    /** A real jump peaks about 1.25 blocks high; a critical from a lower hop is faked. */
    private static final double MIN_CRITICAL_HOP = 0.5;
    /**
     * Each hop below MIN_CRITICAL_HOP adds 1 to the buffer and each higher hop takes off 0.5, down
     * to 0; three low hops in a row from 0 reach 3 and flag.
     */
    private static final double CRITICAL_BUFFER_LIMIT = 3.0;

    private final Main plugin;
    private final Map<UUID, Rotations> rotations = new ConcurrentHashMap<>();
    /**
     * Epoch milliseconds of each player's last teleport; a missing entry reads as 0, so a player
     * who never teleported is always past the grace.
     */
    private final Map<UUID, Long> teleports = new ConcurrentHashMap<>();
    private final Map<UUID, Double> criticalBuffers = new ConcurrentHashMap<>();

    /** The movement processor feeds the movement checks; this listener takes the same moves. */
    public CombatCheck(Main plugin, MovementProcessor movementProcessor) {
        this.plugin = plugin;
    }

    /** Adds to the player's suspicion score and sends the alert. */
    static void flag(Main plugin, Player player, String check, String info, Cancellable event) {
        ScoreTracker tracker = plugin.getSuspiciousPlayerTracker();
        // The score rises by 1.0 per flag only when a tracker exists; the alert is sent either
        // way.
        if (tracker != null) tracker.add(player.getUniqueId(), 1.0, System.currentTimeMillis());
        plugin.sendAlert(player, check, info, event);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location to = event.getTo();
        if (to == null) return;
        long now = System.currentTimeMillis();
        // Recorded before the rotation test, so moves that do not turn still feed the position
        // history.
        plugin.getEntityPositionBuffer().record(player.getUniqueId(), now, to);
        Location from = event.getFrom();
        float yawChange = to.getYaw() - from.getYaw();
        float pitchChange = Math.abs(to.getPitch() - from.getPitch());
        // Moves that do not turn stop here, so neither the yaw check nor the samples see them.
        if (yawChange == 0.0f && pitchChange == 0.0f) return;
        if (plugin.isAnticheatEnabled() && plugin.isCheckEnabled("movement", "invalidyaw")
                && now - teleports.getOrDefault(player.getUniqueId(), 0L) > TELEPORT_GRACE_MS
                && plugin.getRotationModuloResetCheck().isModuloReset(from.getYaw(), to.getYaw())) {
            flag(plugin, player, "InvalidYaw", String.format("yaw %.1f -> %.1f", from.getYaw(), to.getYaw()), null);
        }
        // Folds the yaw change into the shortest turn: from 350 to 10, the change is -340, abs mod
        // 360 gives 340, and min(340, 20) stores 20.
        float turn = Math.abs(yawChange) % 360.0f;
        rotations.computeIfAbsent(player.getUniqueId(), id -> new Rotations()).add(Math.min(turn, 360.0f - turn), pitchChange);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        Player player = event.getPlayer();
        long now = System.currentTimeMillis();
        teleports.put(player.getUniqueId(), now);
        // The time is recorded even when the destination is null; the position only when there is
        // one.
        if (event.getTo() != null) plugin.getEntityPositionBuffer().record(player.getUniqueId(), now, event.getTo());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onSwing(PlayerAnimationEvent event) {
        plugin.getAttackRateDamageLimiter().recordAttack(event.getPlayer(), System.currentTimeMillis());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onAttack(EntityDamageByEntityEvent event) {
        // Only a player's direct melee hit counts; projectiles and other causes of damage are
        // skipped.
        if (!(event.getDamager() instanceof Player attacker) || event.getCause() != EntityDamageEvent.DamageCause.ENTITY_ATTACK) {
            return;
        }
        if (!plugin.isAnticheatEnabled() || GameModes.isCreativeOrSpectator(attacker)) return;
        Entity target = event.getEntity();
        UUID id = attacker.getUniqueId();
        long now = System.currentTimeMillis();

        if (plugin.isCheckEnabled("combat", "reach")) {
            PlayerData data = plugin.getData(attacker);
            // With no data the ping is taken as 0 for the latency window.
            long ping = data == null ? 0L : data.getPing();
            plugin.getPacketReachQueueEngine().queue(attacker, target, plugin.getBacktrackLatencyGuard().window(id, ping));
        }
        plugin.getCombatEngineV2().check(attacker, target, event);
        Rotations recent = rotations.get(id);
        if (recent != null && plugin.isCheckEnabled("combat", "aimassist")) {
            double score = recent.score();
            if (score >= AimScorer.threshold()) {
                flag(plugin, attacker, "AimAssist", String.format("aim score %.2f", score), event);
                // Clearing makes the next flag wait for fresh samples instead of firing on every
                // hit with the same history.
                recent.clear();
            }
        }
        double multiplier = plugin.getAttackRateDamageLimiter().damageMultiplier(attacker, now);
        // A multiplier of 0 or below cancels the hit, one between 0 and 1 scales it (6 damage at
        // 0.5 becomes 3), and 1 or more leaves it unchanged.
        if (multiplier <= 0.0) {
            event.setCancelled(true);
        } else if (multiplier < 1.0) {
            event.setDamage(event.getDamage() * multiplier);
        }
        // Mitigation only sees hits that no step above has cancelled.
        if (!event.isCancelled()) plugin.getCombatProbabilityMitigator().mitigate(attacker, event);
    }

    /** Flags critical hits whose fall comes from a hop lower than any real jump. */
    public void handleCriticalsCheck(Player player, PlayerData data, EntityDamageByEntityEvent event) {
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("combat", "criticals")) return;
        // Skips every state where the fall distance is not from a hop off the ground.
        if (!GameModes.isSurvival(player) || player.isFlying() || player.isInsideVehicle() || player.isClimbing()
                || player.isInWater() || player.isGliding() || player.isOnGround() || player.getFallDistance() <= 0.0f) {
            return;
        }
        if (data != null && data.isLagSpiking()) return;
        Location feet = player.getLocation();
        boolean groundBelow = feet.clone().subtract(0.0, 0.5, 0.0).getBlock().getType().isSolid();
        boolean ceilingAbove = feet.clone().add(0.0, 2.2, 0.0).getBlock().getType().isSolid();
        // A solid block half a block below the feet must be present and none 2.2 above, since a
        // ceiling legitimately caps how high a hop goes.
        if (!groundBelow || ceilingAbove) return;
        // Fall distance plus how far the feet are above their block: fall 0.2 at y 64.1 gives 0.3,
        // below 0.5, so the buffer grows by 1.
        double hop = player.getFallDistance() + (feet.getY() - Math.floor(feet.getY()));
        UUID id = player.getUniqueId();
        double buffer = criticalBuffers.getOrDefault(id, 0.0);
        buffer = hop < MIN_CRITICAL_HOP ? buffer + 1.0 : Math.max(0.0, buffer - 0.5);
        if (buffer >= CRITICAL_BUFFER_LIMIT) {
            flag(plugin, player, "Criticals", String.format("hop %.3f blocks", hop), event);
            // Reset to 1, not 0, so after a flag two more low hops reach the limit again.
            buffer = 1.0;
        }
        criticalBuffers.put(id, buffer);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID id = event.getPlayer().getUniqueId();
        rotations.remove(id);
        teleports.remove(id);
        criticalBuffers.remove(id);
        plugin.getCombatEngineV2().cleanup(id);
    }

    /** The player's last rotation changes (yaw turn and pitch change per move, degrees). */
    private static final class Rotations {
        /**
         * A plain deque, so every access goes through this object's monitor.
         */
        private final Deque<float[]> samples = new ArrayDeque<>();

        synchronized void add(float yaw, float pitch) {
            samples.addLast(new float[]{yaw, pitch});
            if (samples.size() > ROTATION_SAMPLES) samples.removeFirst();
        }

        synchronized double score() {
            List<Float> yaw = new ArrayList<>(samples.size());
            List<Float> pitch = new ArrayList<>(samples.size());
            for (float[] sample : samples) {
                yaw.add(sample[0]);
                pitch.add(sample[1]);
            }
            // The samples are copied into lists under the lock before scoring, yaw and pitch kept
            // index by index.
            return AimScorer.scoreReplay(yaw, pitch);
        }

        synchronized void clear() {
            samples.clear();
        }
    }
}
