/*
 * Flags a player who switches to the matching tool for a block within 40 ms of starting to dig it,
 * three times in a row. The slot-change handler stamps the switch time on the player's record. A
 * left click on a block measures the gap since that stamp and checks that the held item is the
 * tool for that block. A fast, matching start adds to the streak, while any other start resets it.
 * The package-private constructor takes the time source.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.bukkit.Material;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Auto tool: the player switches to the right tool for a block in the same tick as starting to
 * dig it, again and again.
 */
public final class ToolSwitchCheck implements Listener {

    /**
     * Less than one 50 ms tick, so the switch and the first click arrived together.
     */
    private static final long SAME_TICK_MS = 40L;
    private static final int STREAK_LIMIT = 3;

    private final Main plugin;
    private final LongSupplier clock;
    private final Map<UUID, Switches> switches = new ConcurrentHashMap<>();

    public ToolSwitchCheck(Main plugin) {
        this(plugin, System::currentTimeMillis);
    }

    ToolSwitchCheck(Main plugin, LongSupplier clock) {
        this.plugin = plugin;
        this.clock = clock;
    }

    @EventHandler
    public void onSlotChange(PlayerItemHeldEvent event) {
        // Every slot change is stamped, even while the check is off, so the time is current when
        // it is turned on.
        switches.computeIfAbsent(event.getPlayer().getUniqueId(), id -> new Switches()).switchedAt = clock.getAsLong();
    }

    @EventHandler
    public void onDigStart(PlayerInteractEvent event) {
        // Only a left click on an actual block, the start of digging, is judged.
        if (event.getAction() != Action.LEFT_CLICK_BLOCK || event.getClickedBlock() == null) return;
        if (!plugin.isCheckEnabled("misc", "autotool")) return;
        Player player = event.getPlayer();
        Switches state = switches.computeIfAbsent(player.getUniqueId(), id -> new Switches());
        // Example: a switch at 500 ms and a click at 520 ms gives a gap of 20, which counts if the
        // tool suits the block.
        long gap = clock.getAsLong() - state.switchedAt;
        // A slow start or a tool that does not suit the block breaks the run.
        if (gap >= SAME_TICK_MS || !suits(event.getItem(), event.getClickedBlock())) {
            state.streak = 0;
            return;
        }
        // The count is raised before the comparison, so the third fast, matching start in a row
        // triggers the alert.
        if (++state.streak >= STREAK_LIMIT) {
            plugin.sendAlert(player, "AutoTool", String.format("switched to %s %dms before digging %s, %d times in a row",
                    event.getItem().getType().name(), gap, event.getClickedBlock().getType().name(), state.streak), event);
            // Reset after alerting, so each alert needs three new fast starts.
            state.streak = 0;
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Dropped on quit, so a rejoining player has no stamp and no streak.
        switches.remove(event.getPlayer().getUniqueId());
    }

    /** Whether the item is the tool the block is mined with. */
    private static boolean suits(ItemStack item, Block block) {
        // An empty hand never counts as the right tool.
        if (item == null) return false;
        String tool = item.getType().name();
        Material type = block.getType();
        // The tool kind comes from the material name suffix, and the block must carry the matching
        // vanilla mineable tag. For example, a name ending in _SHOVEL needs a block tagged as
        // mineable with a shovel.
        return tool.endsWith("_PICKAXE") && Tag.MINEABLE_PICKAXE.isTagged(type)
                || tool.endsWith("_AXE") && Tag.MINEABLE_AXE.isTagged(type)
                || tool.endsWith("_SHOVEL") && Tag.MINEABLE_SHOVEL.isTagged(type)
                || tool.endsWith("_HOE") && Tag.MINEABLE_HOE.isTagged(type);
    }

    private static final class Switches {
        /**
         * Half of Long.MIN_VALUE gives a huge gap without overflow before any switch, so a player
         * who never switched slots cannot count.
         */
        long switchedAt = Long.MIN_VALUE / 2;
        int streak;
    }
}
