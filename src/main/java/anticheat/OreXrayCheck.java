package anticheat;

import com.alpha.novaac.Main;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

/**
 * X-ray monitor: the player finds veins of rare ore (diamond, emerald, ancient debris) with far
 * less stone mined per vein than mining blind takes.
 */
public final class OreXrayCheck implements Listener {

    private static final Set<String> STONES = Set.of("STONE", "DEEPSLATE", "TUFF", "GRANITE", "DIORITE", "ANDESITE",
            "NETHERRACK", "BASALT", "BLACKSTONE");
    /** Ore this close to the last rare ore mined belongs to the same vein. */
    private static final double VEIN_RADIUS = 3.0D;
    private static final int MIN_VEINS = 3;
    private static final int MAX_STONE_PER_VEIN = 25;

    private final Main plugin;
    private final Map<UUID, Mining> mining = new ConcurrentHashMap<>();

    public OreXrayCheck(Main plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        if (GameModes.isCreativeOrSpectator(player) || !plugin.isCheckEnabled("block", "xray")) return;
        Block block = event.getBlock();
        String type = block.getType().name();
        Mining state = mining.computeIfAbsent(player.getUniqueId(), id -> new Mining());
        if (STONES.contains(type)) {
            state.stone++;
            return;
        }
        if (!rare(type)) return;
        Location ore = block.getLocation();
        boolean sameVein = state.lastOre != null && WorldComparison.sameWorld(state.lastOre, ore)
                && state.lastOre.distanceSquared(ore) <= VEIN_RADIUS * VEIN_RADIUS;
        state.lastOre = ore;
        if (sameVein) return;
        state.veins++;
        if (state.veins < MIN_VEINS || state.stone >= MAX_STONE_PER_VEIN * state.veins) return;
        plugin.sendAlert(player, "XRay", String.format("%d %s veins found with %d stone mined",
                state.veins, type, state.stone), event);
        state.veins = 0;
        state.stone = 0;
    }

    public void cleanup(Player player) {
        mining.remove(player.getUniqueId());
    }

    private static boolean rare(String type) {
        return type.endsWith("DIAMOND_ORE") || type.endsWith("EMERALD_ORE") || type.equals("ANCIENT_DEBRIS");
    }

    private static final class Mining {
        int stone;
        int veins;
        Location lastOre;
    }
}
