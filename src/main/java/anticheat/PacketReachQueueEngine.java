package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Reach: each melee hit waits in a queue for {@value #SETTLE_MS} ms, so the target's positions
 * around the hit are in {@link PositionHistory2}, and is then judged by the distance from the
 * attacker's eyes to the nearest hitbox the target had within the attacker's latency window
 * ({@link LatencyMonitor}). Beyond {@value #MAX_REACH} blocks (plus any item bonus) by more than
 * {@value #BLATANT_EXCESS} flags at once; smaller excesses flag when they repeat.
 */
public final class PacketReachQueueEngine {
    /**
     * Package-visible; each hit's limit is this plus the attacker's ReachBonus.
     */
    static final double MAX_REACH = 3.0;
    private static final double BLATANT_EXCESS = 1.0;
    /** Hitbox growth for the target's movement between two recorded positions. */
    private static final double HITBOX_GROWTH = 0.1;
    private static final long SETTLE_MS = 50L;
    /**
     * Small excesses add 1 and clean hits take off 0.25; a small excess flags once the buffer
     * reaches 2, and the buffer then resets.
     */
    private static final double BUFFER_LIMIT = 2.0;

    private final Main plugin;
    private final Map<UUID, Deque<PendingHit>> queues = new ConcurrentHashMap<>();
    /**
     * Per attacker. Example: two excess hits in a row give 1, then 2, and flag; excess, clean,
     * excess gives 1, 0.75, 1.75 and does not.
     */
    private final Map<UUID, Double> buffers = new ConcurrentHashMap<>();
    /**
     * The first queued hit starts the drain timer; later hits see the flag and only enqueue.
     */
    private volatile boolean draining;

    public PacketReachQueueEngine(Main plugin) {
        this.plugin = plugin;
    }

    /** Queues a melee hit of the attacker, judged over the given latency window (ms). */
    public void queue(Player attacker, Entity target, long window) {
        // Eye, position and box are captured at the hit, not when it is judged.
        Location eye = attacker.getEyeLocation();
        Location at = target.getLocation();
        BoundingBox box = target.getBoundingBox();
        enqueue(new PendingHit(attacker.getUniqueId(), target.getUniqueId(), System.currentTimeMillis(), window,
                eye.getX(), eye.getY(), eye.getZ(), at.getX(), at.getY(), at.getZ(),
                box.getMaxX() - box.getMinX(), box.getMaxY() - box.getMinY(), MAX_REACH + ReachBonus.bonus(attacker)));
        if (!draining) {
            draining = true;
            FoliaScheduler.runTimer(plugin, this::drain, 1L, 1L);
        }
    }

    private void drain() {
        for (Verdict verdict : resolveDue(System.currentTimeMillis(), plugin.getEntityPositionBuffer())) {
            Player attacker = Bukkit.getPlayer(verdict.attacker());
            // Hits by attackers who left before they were judged are not flagged.
            if (attacker == null || !attacker.isOnline()) continue;
            CombatCheck.flag(plugin, attacker, "Reach",
                    String.format("distance=%.2f limit=%.2f", verdict.distance(), verdict.limit()), null);
        }
    }

    void enqueue(PendingHit hit) {
        // Each attacker's deque is locked on its own, so enqueue and resolveDue can run on
        // different threads.
        Deque<PendingHit> queue = queues.computeIfAbsent(hit.attacker(), id -> new ArrayDeque<>());
        synchronized (queue) {
            queue.addLast(hit);
        }
    }

    /** Judges the hits queued at least {@value #SETTLE_MS} ms ago; returns those that flag. */
    List<Verdict> resolveDue(long now, PositionHistory2 history) {
        List<Verdict> flagged = new ArrayList<>();
        for (Map.Entry<UUID, Deque<PendingHit>> entry : queues.entrySet()) {
            Deque<PendingHit> queue = entry.getValue();
            List<PendingHit> due = new ArrayList<>();
            // Only hits at least SETTLE_MS old are taken; the queue is in hit order, so the first
            // younger hit ends the scan.
            synchronized (queue) {
                while (!queue.isEmpty() && queue.peekFirst().time() + SETTLE_MS <= now) due.add(queue.removeFirst());
            }
            for (PendingHit hit : due) {
                // The window runs from the attacker's latency before the hit to SETTLE_MS after
                // it: a window of 150 at time 1000 covers 850 to 1050.
                double distance = reachDistance(hit, history.between(hit.target(), hit.time() - hit.window(), hit.time() + SETTLE_MS));
                double excess = distance - hit.limit();
                double buffer = buffers.getOrDefault(hit.attacker(), 0.0);
                buffer = excess > 0 ? buffer + 1.0 : Math.max(0.0, buffer - 0.25);
                // An excess over 1 block flags at once, whatever the buffer holds.
                if (excess > BLATANT_EXCESS || (excess > 0 && buffer >= BUFFER_LIMIT)) {
                    flagged.add(new Verdict(hit.attacker(), distance, hit.limit()));
                    buffer = 0.0;
                }
                buffers.put(hit.attacker(), buffer);
            }
        }
        return flagged;
    }

    /**
     * The shortest distance from the attacker's eyes to the target's hitbox at any of the given
     * positions or where the server had the target at the hit.
     */
    static double reachDistance(PendingHit hit, List<PositionHistory2.Sample> positions) {
        // The server position at the hit is always a candidate, so an empty history still gives a
        // distance.
        double best = distanceToBox(hit, hit.targetX(), hit.targetY(), hit.targetZ());
        for (PositionHistory2.Sample sample : positions) {
            best = Math.min(best, distanceToBox(hit, sample.x(), sample.y(), sample.z()));
        }
        return best;
    }

    private static double distanceToBox(PendingHit hit, double x, double y, double z) {
        // Example: width 0.6 gives half 0.4, so an eye 3.4 blocks east of the target's centre,
        // within its height, is 3.0 away.
        double half = hit.width() / 2.0 + HITBOX_GROWTH;
        double dx = axisGap(hit.eyeX(), x - half, x + half);
        // The box rises from the feet, so the height is added above y, with the growth at both
        // ends.
        double dy = axisGap(hit.eyeY(), y - HITBOX_GROWTH, y + hit.height() + HITBOX_GROWTH);
        double dz = axisGap(hit.eyeZ(), z - half, z + half);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double axisGap(double value, double min, double max) {
        // 0 inside the range; otherwise the gap to the nearer edge.
        return value < min ? min - value : value > max ? value - max : 0.0;
    }

    public void cleanup(UUID player) {
        queues.remove(player);
        buffers.remove(player);
    }

    /** A hit waiting to be judged: times in ms, the attacker's eyes and the target's feet and size. */
    record PendingHit(UUID attacker, UUID target, long time, long window, double eyeX, double eyeY, double eyeZ,
                      double targetX, double targetY, double targetZ, double width, double height, double limit) {
    }

    /** A hit that flags: how far it reached and the limit it broke. */
    record Verdict(UUID attacker, double distance, double limit) {
    }
}
