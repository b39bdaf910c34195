/*
 * Pairs each crystal placement with the next crystal hit by the same player. onPlace stores the
 * time of a right-click on obsidian or bedrock made with an end crystal in hand. onBreak takes
 * that time away and checks how quickly the break followed it. A fast break adds 1 to the player's
 * buffer and a slower one removes 0.5. onQuit clears both maps.
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * CrystalAura: an end crystal broken by its placer within {@value #MIN_HUMAN_DELAY_MS} ms of
 * placing one, faster than a player can aim at the new crystal and click. Flags when it keeps
 * happening ({@value #BUFFER_LIMIT} such breaks with few normal ones between).
 */
public final class CrystalAuraListener implements Listener {
    private static final long MIN_HUMAN_DELAY_MS = 50L;
    private static final long PLACE_MEMORY_MS = 1000L;
    private static final double BUFFER_LIMIT = 3.0;

    private final Main plugin;
    private final Map<UUID, Long> lastPlace = new ConcurrentHashMap<>();
    private final Map<UUID, Double> buffers = new ConcurrentHashMap<>();

    public CrystalAuraListener(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlace(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) return;
        ItemStack item = event.getItem();
        Block block = event.getClickedBlock();
        if (item == null || item.getType() != Material.END_CRYSTAL || block == null) return;
        if (block.getType() != Material.OBSIDIAN && block.getType() != Material.BEDROCK) return;
        // The stored time is the click, whether or not a crystal actually appears.
        lastPlace.put(event.getPlayer().getUniqueId(), System.currentTimeMillis());
    }

    /**
     * Hits cancelled by earlier handlers are not counted.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(EntityDamageByEntityEvent event) {
        if (!(event.getDamager() instanceof Player player) || !event.getEntity().getType().name().contains("CRYSTAL")) return;
        if (!plugin.isAnticheatEnabled() || !plugin.isCheckEnabled("combat", "crystalaura")) return;
        UUID id = player.getUniqueId();
        // Removing the time pairs each placement with at most one break. A second crystal hit
        // finds no placement.
        Long placed = lastPlace.remove(id);
        long now = System.currentTimeMillis();
        // A break more than 1000 ms after the click leaves the buffer unchanged.
        if (placed == null || now - placed > PLACE_MEMORY_MS) return;
        long delay = now - placed;
        double buffer = buffers.getOrDefault(id, 0.0);
        // Alternating fast and slow breaks gives 1, 0.5, 1.5, 1, 2, 1.5, 2.5, 2, 3, so the fifth
        // fast break flags.
        buffer = delay < MIN_HUMAN_DELAY_MS ? buffer + 1.0 : Math.max(0.0, buffer - 0.5);
        if (buffer >= BUFFER_LIMIT) {
            CombatCheck.flag(plugin, player, "CrystalAura", "broke a crystal " + delay + "ms after placing one", event);
            // The buffer restarts at 1, so two more fast breaks in a row flag again.
            buffer = 1.0;
        }
        buffers.put(id, buffer);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        lastPlace.remove(event.getPlayer().getUniqueId());
        buffers.remove(event.getPlayer().getUniqueId());
    }
}
