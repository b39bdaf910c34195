package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Air place: a block is placed against air or a liquid, which has no face to click. Lily pads and
 * frogspawn, which go on water, are left alone.
 */
public final class BlockInteractCheck implements Listener {

    private final Main plugin;

    public BlockInteractCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block against = event.getBlockAgainst();
        // With no block against there is nothing to judge.
        if (against == null) return;
        // A click on an air or liquid block puts the new block in that very position, so the
        // block against is then the placed one and what it replaced tells what was clicked.
        Material support = against.getLocation().equals(event.getBlockPlaced().getLocation())
                ? event.getBlockReplacedState().getType() : against.getType();
        // Only air, water and lava count as nothing to click; any other support passes, bubble
        // columns included.
        if (!support.isAir() && support != Material.WATER && support != Material.LAVA) return;
        Material placed = event.getBlockPlaced().getType();
        if (placed == Material.LILY_PAD || placed == Material.FROGSPAWN) return;
        // This check only alerts; the placement itself is never cancelled.
        if (!plugin.isCheckEnabled("block", "airplace")) return;
        plugin.sendAlert(event.getPlayer(), "AirPlace",
                String.format("%s placed against %s", placed.name(), support.name()), event);
    }
}
