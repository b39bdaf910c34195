package anticheat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Block ids of the cached chunk snapshots, and the listener that keeps those snapshots in step
 * with the world. An id carries the material in its low 12 bits as ordinal + 1 (0 = unknown); the
 * bits above are block state that {@link MaterialCodec} leaves alone. Broken and placed blocks are
 * written into every cached copy of their chunk; {@link #cleanup()} drops the copies of players
 * who are no longer online.
 */
public final class MaterialCodec implements Listener {
    private static final MaterialCodec INSTANCE = new MaterialCodec();
    private static final int MATERIAL_MASK = 0xFFF;
    /** Material.values() copies the array on every call, so it is read once. */
    private static final Material[] MATERIALS = Material.values();

    private MaterialCodec() {}

    public static MaterialCodec getInstance() {
        return INSTANCE;
    }

    public static int encode(Material material) {
        // Ordinal + 1 keeps 0 free for null: the material with ordinal 0 encodes as 1.
        return material == null ? 0 : material.ordinal() + 1;
    }

    /** The material of a block id, or null for 0 and for ids no material has. */
    public static Material decodeCachedMaterial(int id) {
        // The mask drops the state bits; an id of 0 gives -1 and decodes to null. Only ordinals up
        // to 4094 fit the 12-bit field.
        int index = (id & MATERIAL_MASK) - 1;
        return index >= 0 && index < MATERIALS.length ? MATERIALS[index] : null;
    }

    /**
     * At MONITOR with ignoreCancelled only the outcome the server keeps is recorded; a cancelled
     * break leaves the snapshots as they were.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        record(event.getBlock(), Material.AIR);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        record(event.getBlockPlaced(), event.getBlockPlaced().getType());
    }

    private void record(Block block, Material material) {
        if (block == null || block.getWorld() == null) return;
        // Every online player is named as an owner, so each one's cached copy of the chunk gets
        // the change.
        List<UUID> owners = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) owners.add(player.getUniqueId());
        ChunkCache.getInstance().updateWorldBlock(owners, block.getWorld().getUID(),
                block.getX(), block.getY(), block.getZ(), encode(material));
    }

    /** Drops the cached snapshots of players who are no longer online. Main thread. */
    public void cleanup() {
        Set<UUID> online = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) online.add(player.getUniqueId());
        // Snapshots owned by anyone not online now are dropped.
        ChunkCache.getInstance().retainOwners(online);
    }
}
