/*
 * Flags a player who uses a soup or stew within 40 ms of changing hotbar slot, three uses in a
 * row. The slot-change handler stamps the time on the player's record, and the use handler
 * measures the gap from that stamp. A quick use adds to the streak, while a slower use resets it.
 * The package-private constructor takes the time source, so a caller can drive the clock.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Auto soup: a soup is used in the same tick as the switch to its hotbar slot, again and again;
 * a player needs a separate key press and click.
 */
public final class SoupSpeedCheck implements Listener {

    /**
     * Shorter than one 50 ms tick, so a gap this small means the switch and the use came together.
     */
    private static final long SAME_TICK_MS = 40L;
    /**
     * Quick uses needed in a row; the third one raises the alert.
     */
    private static final int STREAK_LIMIT = 3;

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Soup> soups = new ConcurrentHashMap<>();

    public SoupSpeedCheck(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    SoupSpeedCheck(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler
    public void onSlotChange(PlayerItemHeldEvent event) {
        // Stamped on every slot change, even while the check is off, so the time is current once
        // it is turned on.
        soups.computeIfAbsent(event.getPlayer().getUniqueId(), id -> new Soup()).switchedAt = clock.getAsLong();
    }

    @EventHandler
    public void onUse(PlayerInteractEvent event) {
        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK) return;
        // Only main-hand uses of a soup item count; off-hand events are skipped.
        if (event.getHand() == EquipmentSlot.OFF_HAND || !isSoup(event.getItem())) return;
        if (!plugin.isCheckEnabled("combat", "autosoup")) return;
        Player player = event.getPlayer();
        Soup soup = soups.computeIfAbsent(player.getUniqueId(), id -> new Soup());
        // Example: a switch at 1000 ms and a use at 1030 ms gives a gap of 30 and counts. A use at
        // 1060 ms gives 60 and resets the streak.
        long gap = clock.getAsLong() - soup.switchedAt;
        if (gap >= SAME_TICK_MS) {
            soup.streak = 0;
            return;
        }
        // The count is raised before the comparison, so the third quick use in a row reaches the
        // limit.
        if (++soup.streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "AutoSoup", String.format("soup used %dms after the slot switch, %d times in a row",
                    gap, soup.streak), event);
            // Reset after the alert, so another alert needs three more quick uses.
            soup.streak = 0;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // The record is dropped on quit, so a rejoining player starts with no stamp and no streak.
        soups.remove(event.getPlayer().getUniqueId());
    }

    private static boolean isSoup(ItemStack item) {
        if (item == null) return false;
        String name = item.getType().name();
        // Matches any material whose name ends in _STEW or _SOUP.
        return name.endsWith("_STEW") || name.endsWith("_SOUP");
    }

    private static final class Soup {
        /**
         * Half of Long.MIN_VALUE makes now minus this a huge positive gap without overflow, so a
         * player who never switched slots never counts.
         */
        long switchedAt = Long.MIN_VALUE / 2;
        int streak;
    }
}
