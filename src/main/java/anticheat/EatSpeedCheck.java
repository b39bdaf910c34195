package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Fast eat (use time): an item is consumed sooner after the player started using it than the
 * item's use time allows.
 */
public final class EatSpeedCheck implements Listener {

    private final Main plugin;
    private final LongSupplier clock;
    /** Time the player last started using a consumable. */
    private final Map<UUID, Long> useStarts = new ConcurrentHashMap<>();

    public EatSpeedCheck(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    EatSpeedCheck(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        if (item == null || useTicks(item.getType()) == 0) return;
        useStarts.put(event.getPlayer().getUniqueId(), clock.getAsLong());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        Long started = useStarts.remove(player.getUniqueId());
        if (started == null || !plugin.isCheckEnabled("misc", "fasteat")) return;
        int ticks = useTicks(event.getItem().getType());
        long took = clock.getAsLong() - started;
        // A quarter of the use time is left for ticks that run late or packets that arrive together.
        if (ticks > 0 && took < ticks * 50L * 3 / 4) {
            plugin.sendAlert(player, "FastEat (Use)", String.format("%s eaten in %dms, needs %dms",
                    event.getItem().getType().name(), took, ticks * 50L), event);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        useStarts.remove(event.getPlayer().getUniqueId());
    }

    /** Use time in ticks of a consumable, 0 for anything else. */
    static int useTicks(Material type) {
        if (type == Material.DRIED_KELP) return 16;
        if (type == Material.HONEY_BOTTLE) return 40;
        if (type.isEdible() || type == Material.POTION || type == Material.MILK_BUCKET) return 32;
        return 0;
    }
}
