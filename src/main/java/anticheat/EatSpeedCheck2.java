package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Fast eat (interval): two items consumed closer together than one use time, whatever the client
 * reported about starting to eat.
 */
public final class EatSpeedCheck2 implements Listener {

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Long> lastConsumed = new ConcurrentHashMap<>();

    public EatSpeedCheck2(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    EatSpeedCheck2(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        long now = clock.getAsLong();
        Long previous = lastConsumed.put(player.getUniqueId(), now);
        int ticks = EatSpeedCheck.useTicks(event.getItem().getType());
        if (previous == null || ticks == 0 || !plugin.isCheckEnabled("misc", "fasteat")) return;
        long gap = now - previous;
        if (gap < ticks * 50L * 3 / 4) {
            plugin.sendAlert(player, "FastEat (Interval)", String.format("%s eaten %dms after the last item, needs %dms",
                    event.getItem().getType().name(), gap, ticks * 50L), event);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastConsumed.remove(event.getPlayer().getUniqueId());
    }
}
