/*
 * Counts how quickly items leave a chest, barrel, shulker box or ender chest. onOpen stamps the
 * opening time per player. handleCheck measures the gap from the previous take, or from that
 * opening, to each take and extends a streak while gaps stay under MIN_HUMAN_GAP_MS. onClose and
 * onQuit discard the state, so the next container starts afresh.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Chest stealer: items are taken out of a chest-like container one after another (the first
 * counted from the opening) faster than a player can click. Main hands it the container clicks.
 */
public final class InventoryClickCheck2 extends Check {

    private static final long MIN_HUMAN_GAP_MS = 50L;
    private static final int STREAK_LIMIT = 4;

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Takes> takes = new ConcurrentHashMap<>();

    public InventoryClickCheck2(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    InventoryClickCheck2(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @Override public String getCheckName() { return "ChestStealer"; }
    @Override public String getCategory()  { return "block"; }

    @Override
    public void handleCheck(Player player, PlayerData data, Object event) {
        if (!(event instanceof InventoryClickEvent click) || GameModes.isCreativeOrSpectator(player)) return;
        Inventory top = click.getView().getTopInventory();
        ItemStack taken = click.getCurrentItem();
        // Raw slots below the top inventory's size belong to the container, so clicks in the
        // player's own part and clicks on empty slots never touch the timing.
        if (!stealable(top.getType()) || click.getRawSlot() < 0 || click.getRawSlot() >= top.getSize()
                || taken == null || taken.getType().isAir()) return;
        // Without an open event, a start time of half Long.MIN_VALUE makes the first gap huge
        // without overflow, so that take only resets the streak.
        Takes state = takes.computeIfAbsent(player.getUniqueId(), id -> new Takes(Long.MIN_VALUE / 2));
        long now = clock.getAsLong();
        long gap = now - state.last;
        state.last = now;
        // A gap of 50 ms or more clears the streak, and the take's own time is still kept as the
        // next reference.
        if (gap >= MIN_HUMAN_GAP_MS) {
            state.streak = 0;
            return;
        }
        // Example: opened at 0 with takes at 20, 40, 60 and 80 gives four 20 ms gaps and streak 4,
        // so an alert fires; the streak then restarts from zero.
        if (++state.streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, getCheckName(), String.format("%d items taken %dms apart", state.streak, gap), click);
            state.streak = 0;
        }
    }

    @EventHandler
    public void onOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player) takes.put(player.getUniqueId(), new Takes(clock.getAsLong()));
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        takes.remove(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        takes.remove(event.getPlayer().getUniqueId());
    }

    private static boolean stealable(InventoryType type) {
        return type == InventoryType.CHEST || type == InventoryType.BARREL
                || type == InventoryType.SHULKER_BOX || type == InventoryType.ENDER_CHEST;
    }

    private static final class Takes {
        long last;
        int streak;

        Takes(long last) {
            this.last = last;
        }
    }
}
