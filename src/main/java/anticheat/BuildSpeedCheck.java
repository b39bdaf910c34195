/*
 * Cancels block placements past fifteen within a sliding one-second window per player, with the
 * same deque scheme as the break limit. A placement is dropped from the count once its stamp is
 * 1000 ms old. The alert is throttled to one per window, while every excess placement is
 * cancelled. Player state lives in a concurrent map until cleanup removes it.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Build rate limit (fast place): more block placements in one second than fast clicking gives are
 * cancelled, and flagged once a second.
 */
public final class BuildSpeedCheck implements Listener {

    private static final long WINDOW_MS = 1000L;
    private static final int MAX_PLACEMENTS = 15;

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Placements> placements = new ConcurrentHashMap<>();

    public BuildSpeedCheck(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    /**
     * Takes the clock as a parameter so time can be controlled; the public constructor passes
     * System::currentTimeMillis.
     */
    BuildSpeedCheck(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("block", "fastplace")) return;
        Player player = event.getPlayer();
        Placements state = placements.computeIfAbsent(player.getUniqueId(), id -> new Placements());
        long now = clock.getAsLong();
        while (!state.times.isEmpty() && now - state.times.peekFirst() >= WINDOW_MS) state.times.pollFirst();
        // The count includes this placement, so the 16th placement inside one second is the first
        // cancelled.
        state.times.addLast(now);
        int count = state.times.size();
        if (count <= MAX_PLACEMENTS) return;
        event.setCancelled(true);
        if (now - state.lastAlert >= WINDOW_MS) {
            state.lastAlert = now;
            plugin.sendAlert(player, "FastPlace", String.format("%d placements in %dms (limit %d)",
                    count, WINDOW_MS, MAX_PLACEMENTS), event);
        }
    }

    public void cleanup(Player player) {
        placements.remove(player.getUniqueId());
    }

    private static final class Placements {
        final Deque<Long> times = new ArrayDeque<>();
        /**
         * Far-past start lets the first excess placement alert; halving MIN_VALUE avoids overflow
         * in now - lastAlert.
         */
        long lastAlert = Long.MIN_VALUE / 2;
    }
}
