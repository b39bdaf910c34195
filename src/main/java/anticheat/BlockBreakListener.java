/*
 * Cancels a player's block breaks past twelve within a sliding 500 ms window. Each break is
 * stamped into that player's deque after stamps 500 ms or older are dropped, and any break past
 * the twelfth is cancelled. Alerts come at most once per window. Breaks are skipped when the
 * anticheat or the nuker check is off or GameModes reports creative or spectator. Call cleanup
 * when the player leaves.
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
import org.bukkit.event.block.BlockBreakEvent;

/**
 * Nuker: more blocks broken in half a second than instant mining at one block a tick allows. The
 * breaks over the limit are cancelled.
 */
public final class BlockBreakListener implements Listener {

    private static final long WINDOW_MS = 500L;
    /** Instant mining breaks one block a tick, ten in the window; two more cover tick jitter. */
    private static final int MAX_BREAKS = 12;

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Breaks> breaks = new ConcurrentHashMap<>();

    public BlockBreakListener(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    /**
     * The clock is injectable so the window can run on a controlled time source; the public
     * constructor uses wall-clock milliseconds.
     */
    BlockBreakListener(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (GameModes.isCreativeOrSpectator(player) || !plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("block", "nuker")) return;
        Breaks state = breaks.computeIfAbsent(player.getUniqueId(), id -> new Breaks());
        long now = clock.getAsLong();
        while (!state.times.isEmpty() && now - state.times.peekFirst() >= WINDOW_MS) state.times.pollFirst();
        // Cancelled breaks are stamped too, so sustained fast mining stays over the limit: a 13th
        // stamp inside 500 ms cancels the break, and so does each later one until older stamps age
        // out.
        state.times.addLast(now);
        int count = state.times.size();
        if (count <= MAX_BREAKS) return;
        event.setCancelled(true);
        if (now - state.lastAlert >= WINDOW_MS) {
            state.lastAlert = now;
            plugin.sendAlert(player, "Nuker", String.format("%d blocks broken in %dms (limit %d)",
                    count, WINDOW_MS, MAX_BREAKS), event);
        }
    }

    public void cleanup(UUID uuid) {
        breaks.remove(uuid);
    }

    private static final class Breaks {
        final Deque<Long> times = new ArrayDeque<>();
        /**
         * Starts far in the past so the first excess break alerts at once; half of MIN_VALUE keeps
         * now - lastAlert from overflowing.
         */
        long lastAlert = Long.MIN_VALUE / 2;
    }
}
