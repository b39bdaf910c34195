/*
 * Flags a player who places a bed and right-clicks it within 100 ms, twice in a row. Each
 * placement records the bed's location and time for the player. A later main-hand right-click on a
 * bed, with the combat bedaura check enabled, is tested against that record and uses it up.
 * Consecutive quick uses are counted as a streak, and quitting drops the player's entry.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Bed aura: a bed is placed and right-clicked (set off, outside the overworld) within the same
 * couple of ticks, again and again.
 */
public final class BedPlacementListener implements Listener {

    private static final long PLACE_TO_USE_MS = 100L;
    private static final int STREAK_LIMIT = 2;

    private final Main plugin;
    private final LongSupplier clock;
    /**
     * Holds one entry per player, created on the first place or use and removed only on quit.
     */
    private final Map<UUID, PlacedBed> beds = new ConcurrentHashMap<>();

    public BedPlacementListener(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    /**
     * Lets a caller supply the time source in place of the wall clock.
     */
    BedPlacementListener(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBedPlace(BlockPlaceEvent event) {
        Block placed = event.getBlockPlaced();
        if (!isBed(placed)) return;
        PlacedBed bed = beds.computeIfAbsent(event.getPlayer().getUniqueId(), id -> new PlacedBed());
        bed.location = placed.getLocation();
        bed.placedAt = clock.getAsLong();
    }

    @EventHandler
    public void onBedUse(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || !isBed(block)) return;
        // Bukkit fires this event once per hand, so skipping the off-hand copy keeps one click
        // from counting twice.
        if (event.getHand() == EquipmentSlot.OFF_HAND) return;
        if (!plugin.isCheckEnabled("combat", "bedaura")) return;
        Player player = event.getPlayer();
        // This may create an entry with no bed, and its null location then makes the use not
        // instant.
        PlacedBed bed = beds.computeIfAbsent(player.getUniqueId(), id -> new PlacedBed());
        long now = clock.getAsLong();
        // The click may land on either half of the bed that was placed.
        boolean instant = bed.location != null && WorldComparison.sameWorld(bed.location, block.getLocation())
                && bed.location.distanceSquared(block.getLocation()) <= 1.0D && now - bed.placedAt < PLACE_TO_USE_MS;
        // Each placement is judged by one use only, so a second click on the same bed breaks the
        // streak.
        bed.location = null;
        if (!instant) {
            bed.streak = 0;
            return;
        }
        // Example: a bed placed at 1000 ms and used at 1060 ms is instant and sets the streak to
        // 1. The next such pair reaches 2, alerts and starts over from 0.
        if (++bed.streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "BedAura", String.format("bed used %dms after placing, %d times in a row",
                    now - bed.placedAt, bed.streak), event);
            bed.streak = 0;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        beds.remove(event.getPlayer().getUniqueId());
    }

    private static boolean isBed(Block block) {
        return block != null && block.getType().name().endsWith("_BED");
    }

    private static final class PlacedBed {
        Location location;
        long placedAt;
        int streak;
    }
}
