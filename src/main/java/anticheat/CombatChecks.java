/*
 * Runs two per-hit rules for each melee hit passed to check. MultiAura adds the hit to the
 * attacker's deque of recent targets, trims it to the time window and flags when the deque holds
 * three or more distinct targets. The wall rule keeps a per-attacker buffer that rises by 1 for
 * each hit whose target is hidden behind blocks and falls by 0.5 for any other hit. Reaching the
 * limit flags, cancels the hit and clears the buffer. cleanup drops both per-player states.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/**
 * Per-hit combat rules that {@link CombatCheck} runs on each direct melee hit: MultiAura (direct
 * hits on {@value #MULTI_TARGETS} or more different entities within {@value #MULTI_WINDOW_MS} ms,
 * which one pair of hands cannot click) and KillAura through walls (every line from the eyes to
 * the target's head, middle and feet blocked by solid blocks).
 */
public final class CombatChecks {
    private static final int MULTI_TARGETS = 3;
    private static final long MULTI_WINDOW_MS = 100L;
    private static final double WALL_BUFFER_LIMIT = 2.0;

    private final Main plugin;
    /**
     * Each entry is {time in ms, target UUID high bits, target UUID low bits}, oldest first.
     */
    private final Map<UUID, Deque<long[]>> recentTargets = new ConcurrentHashMap<>();
    private final Map<UUID, Double> wallBuffers = new ConcurrentHashMap<>();

    public CombatChecks(Main plugin) {
        this.plugin = plugin;
    }

    public void check(Player attacker, Entity target, EntityDamageByEntityEvent event) {
        long now = System.currentTimeMillis();
        if (plugin.isCheckEnabled("combat", "multiaura")) {
            int targets = distinctTargets(attacker.getUniqueId(), target.getUniqueId(), now);
            if (targets >= MULTI_TARGETS) {
                CombatCheck.flag(plugin, attacker, "MultiAura", targets + " targets within " + MULTI_WINDOW_MS + "ms", event);
            }
        }
        if (plugin.isCheckEnabled("combat", "killaura")) {
            UUID id = attacker.getUniqueId();
            double buffer = wallBuffers.getOrDefault(id, 0.0);
            // With two walled hits in a row the buffer goes 0 → 1 → 2, which flags. With walled,
            // clear, walled it goes 1 → 0.5 → 1.5, which does not.
            buffer = isBehindWall(attacker, target) ? buffer + 1.0 : Math.max(0.0, buffer - 0.5);
            if (buffer >= WALL_BUFFER_LIMIT) {
                CombatCheck.flag(plugin, attacker, "KillAura (Wall)", "hit through a solid block", event);
                plugin.cancelImpossibleCombat(event);
                // Clearing the buffer means two more walled hits are needed before the next flag.
                buffer = 0.0;
            }
            wallBuffers.put(id, buffer);
        }
    }

    /** Records the hit and returns how many different entities the attacker hit in the window. */
    private int distinctTargets(UUID attacker, UUID target, long now) {
        Deque<long[]> hits = recentTargets.computeIfAbsent(attacker, id -> new ArrayDeque<>());
        // The concurrent map guards only the map itself, so the ArrayDeque needs its own lock.
        synchronized (hits) {
            hits.addLast(new long[]{now, target.getMostSignificantBits(), target.getLeastSignificantBits()});
            while (hits.peekFirst()[0] < now - MULTI_WINDOW_MS) hits.removeFirst();
            // Repeat hits count once. Hits on A, B, A and C within the window give 3.
            return (int) hits.stream().map(h -> new UUID(h[1], h[2])).distinct().count();
        }
    }

    private static boolean isBehindWall(Player attacker, Entity target) {
        Location eye = attacker.getEyeLocation();
        BoundingBox box = target.getBoundingBox();
        double cx = (box.getMinX() + box.getMaxX()) / 2.0;
        double cz = (box.getMinZ() + box.getMaxZ()) / 2.0;
        // The three points are 0.1 below the top of the box, its middle and 0.1 above its bottom,
        // all on the box's vertical centre line.
        double[] heights = {box.getMaxY() - 0.1, (box.getMinY() + box.getMaxY()) / 2.0, box.getMinY() + 0.1};
        for (double y : heights) {
            Vector toPoint = new Vector(cx - eye.getX(), y - eye.getY(), cz - eye.getZ());
            double length = toPoint.length();
            // An eye sitting on the point counts as a clear view.
            if (length < 1.0E-4) return false;
            // A single unblocked ray is enough to clear the hit. Fluids and passable blocks never
            // block a ray.
            if (eye.getWorld().rayTraceBlocks(eye, toPoint.normalize(), length, FluidCollisionMode.NEVER, true) == null) {
                return false;
            }
        }
        return true;
    }

    public void cleanup(UUID player) {
        recentTargets.remove(player);
        wallBuffers.remove(player);
    }
}
