/*
 * Bukkit handlers at HIGH priority that skip already-cancelled events count spawns, explosions,
 * piston moves and hopper transfers per chunk, and cancel those past a limit. Spawns are judged by
 * the entities already in the chunk. The other three use a one-second counter per chunk, with a
 * separate map for each kind. All four take their limit through effective(), so the TPS scaling
 * applies to each alike. Settings live in plain fields that reload() fills from the plug-in's
 * config and the setters write back, saving the file on every change. Removal goes through one
 * filter shared by chunk clearing and clearLag().
 */
package anticheat;

import com.alpha.novaac.Main;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntitySpawnEvent;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The anti-lag manager behind the Anti-Lag menu, configured under {@code anti-lag.} in config.yml.
 * Per chunk it refuses mob and item spawns beyond their limits, explosions beyond a number per
 * second, piston moves (the redstone activity it sees) beyond a number per second, and with hopper
 * throttling item moves by hoppers beyond the items-per-chunk limit a second. With the dynamic
 * limiter the limits shrink with the server's TPS, down to half at 10 TPS. With automatic chunk
 * clearing, a chunk at twice a limit has its items, falling blocks and TNT removed, as
 * {@link #clearLag()} does for every world.
 */
public final class LagLimiter implements Listener {
    /**
     * Every config key is this prefix plus the setting name, in reload() and store() alike.
     */
    private static final String PATH = "anti-lag.";
    /**
     * These are matched against EntityType names as strings; dropped items are caught separately
     * by their class.
     */
    private static final Set<String> CLEARED_TYPES = Set.of("FALLING_BLOCK", "TNT", "PRIMED_TNT");
    /**
     * A chunk's count restarts once this much time has passed since its window began, so the
     * windows are fixed, not sliding.
     */
    private static final long WINDOW_MILLIS = 1000L;

    private final JavaPlugin plugin;
    /**
     * There is one counter map per limited activity, keyed by chunk; the concurrent map's
     * computeIfAbsent gives every caller the same Window for a chunk.
     */
    private final Map<ChunkKey, Window> explosions = new ConcurrentHashMap<>();
    private final Map<ChunkKey, Window> redstone = new ConcurrentHashMap<>();
    private final Map<ChunkKey, Window> hopperMoves = new ConcurrentHashMap<>();

    private boolean entityLimiter;
    private boolean explosionLimiter;
    private boolean redstoneLimiter;
    private boolean dynamicLimiter;
    private boolean autoChunkClear;
    private boolean hopperThrottling;
    private int maxEntitiesPerChunk;
    private int maxItemsPerChunk;
    private int maxExplosionsPerChunk;
    private int maxRedstoneUpdates;

    /**
     * The key is the world UUID plus chunk coordinates, so the same chunk coordinates in two
     * worlds never share a counter; the record's generated equals and hashCode make it usable as a
     * map key.
     */
    private record ChunkKey(UUID world, int x, int z) {}

    /** Events counted in the current one-second window of a chunk. */
    private static final class Window {
        /**
         * A new Window starts at zero, so its first event always opens a fresh window at the
         * current time.
         */
        long start;
        int count;
    }

    public LagLimiter(JavaPlugin plugin) {
        this.plugin = plugin;
        // The fields are filled during construction, so every getter and handler sees the
        // configured values from the start.
        reload();
    }

    /** Reads every setting from config.yml again. */
    public void reload() {
        entityLimiter = plugin.getConfig().getBoolean(PATH + "entity-limiter", true);
        explosionLimiter = plugin.getConfig().getBoolean(PATH + "explosion-limiter", true);
        redstoneLimiter = plugin.getConfig().getBoolean(PATH + "redstone-limiter", true);
        dynamicLimiter = plugin.getConfig().getBoolean(PATH + "dynamic-limiter", false);
        autoChunkClear = plugin.getConfig().getBoolean(PATH + "auto-chunk-clear", false);
        hopperThrottling = plugin.getConfig().getBoolean(PATH + "hopper-throttling", false);
        // Non-positive limits are raised to 1; for example 0 becomes 1, so at least one event per
        // second, or a spawn into an empty chunk, still passes.
        maxEntitiesPerChunk = Math.max(1, plugin.getConfig().getInt(PATH + "max-entities-per-chunk", 50));
        maxItemsPerChunk = Math.max(1, plugin.getConfig().getInt(PATH + "max-items-per-chunk", 100));
        maxExplosionsPerChunk = Math.max(1, plugin.getConfig().getInt(PATH + "max-explosions-per-chunk", 10));
        maxRedstoneUpdates = Math.max(1, plugin.getConfig().getInt(PATH + "max-redstone-updates", 100));
    }

    // ── Settings (the menu toggles save them) ───────────────────────────────

    public boolean isEntityLimiter() { return entityLimiter; }
    public boolean isExplosionLimiter() { return explosionLimiter; }
    public boolean isRedstoneLimiter() { return redstoneLimiter; }
    public boolean isDynamicLimiter() { return dynamicLimiter; }
    public boolean isAutoChunkClear() { return autoChunkClear; }
    public boolean isHopperThrottling() { return hopperThrottling; }
    public int getMaxEntitiesPerChunk() { return maxEntitiesPerChunk; }
    public int getMaxItemsPerChunk() { return maxItemsPerChunk; }
    public int getMaxExplosionsPerChunk() { return maxExplosionsPerChunk; }
    public int getMaxRedstoneUpdates() { return maxRedstoneUpdates; }

    public void setEntityLimiter(boolean value) { entityLimiter = value; store("entity-limiter", value); }
    public void setExplosionLimiter(boolean value) { explosionLimiter = value; store("explosion-limiter", value); }
    public void setRedstoneLimiter(boolean value) { redstoneLimiter = value; store("redstone-limiter", value); }
    public void setDynamicLimiter(boolean value) { dynamicLimiter = value; store("dynamic-limiter", value); }
    public void setAutoChunkClear(boolean value) { autoChunkClear = value; store("auto-chunk-clear", value); }
    public void setHopperThrottling(boolean value) { hopperThrottling = value; store("hopper-throttling", value); }

    /**
     * Writes the value under the same key that reload() reads and saves the file at once, so a
     * toggle lasts past a reload.
     */
    private void store(String key, boolean value) {
        plugin.getConfig().set(PATH + key, value);
        plugin.saveConfig();
    }

    /** The server's TPS as the TPS pause reads it, from the plug-in's monitor; 20 without one. */
    public double getCurrentTPS() {
        // If the plug-in is not a Main, or Main has no monitor, the fallback of 20 makes the
        // dynamic factor 1.
        TpsMonitor tpsMonitor = plugin instanceof Main main ? main.getTpsMonitor() : null;
        return tpsMonitor != null ? tpsMonitor.getTPS() : 20.0;
    }

    /** A limit as it applies now: scaled by TPS / 20 (at least half) with the dynamic limiter. */
    private int effective(int limit) {
        if (!dynamicLimiter) return limit;
        // With limit 50 at 15 TPS the factor is 0.75, giving 37 after flooring; at 8 TPS the
        // factor stops at 0.5, giving 25; a TPS above 20 is capped at factor 1.
        double factor = Math.max(0.5, Math.min(1.0, getCurrentTPS() / 20.0));
        return Math.max(1, (int) Math.floor(limit * factor));
    }

    // ── Limits ──────────────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntitySpawn(EntitySpawnEvent event) {
        if (!entityLimiter) return;
        Entity entity = event.getEntity();
        boolean item = entity instanceof Item;
        // Only dropped items and non-player living entities are limited; anything else, players
        // included, spawns unchecked.
        if (!item && (!(entity instanceof LivingEntity) || entity instanceof Player)) return;
        Location location = entity.getLocation();
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        // The shift floors toward negative infinity, so block -1 lands in chunk -1, not chunk 0.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        int present = 0;
        for (Entity other : entitiesInChunk(world, chunkX, chunkZ)) {
            // The spawning entity is not counted against its own limit.
            if (other == entity) continue;
            // Items count only items and mobs count only non-player living entities, so each kind
            // is held to its own limit.
            if (item ? other instanceof Item : other instanceof LivingEntity && !(other instanceof Player)) present++;
        }
        int limit = effective(item ? maxItemsPerChunk : maxEntitiesPerChunk);
        // The test is strictly fewer than the limit: with limit 50 and 49 others present the spawn
        // passes, and with 50 present it is cancelled.
        if (present < limit) return;
        event.setCancelled(true);
        // Clearing is reached only on a cancelled spawn with at least twice the limit present, for
        // example 100 at limit 50; it removes only the cleared kinds, not living entities.
        if (autoChunkClear && present >= limit * 2) clearChunk(world, chunkX, chunkZ);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        if (!explosionLimiter) return;
        Location location = event.getLocation();
        if (location == null || location.getWorld() == null) return;
        // The event's own setCancelled is passed as the callback, so the shared counting code can
        // cancel any of the event kinds.
        limitPerSecond(explosions, location, effective(maxExplosionsPerChunk), event::setCancelled);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        onPiston(event);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        onPiston(event);
    }

    /**
     * Extend and retract share one counter per chunk, taken at the piston block's location.
     */
    private void onPiston(BlockPistonEvent event) {
        if (!redstoneLimiter || event.getBlock() == null) return;
        Location location = event.getBlock().getLocation();
        if (location == null || location.getWorld() == null) return;
        limitPerSecond(redstone, location, effective(maxRedstoneUpdates), event::setCancelled);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onHopperMove(InventoryMoveItemEvent event) {
        if (!hopperThrottling) return;
        // Moves are counted at the chunk of the initiating inventory; an inventory without a
        // location, or one outside a world, is let through.
        Location location = event.getInitiator().getLocation();
        if (location == null || location.getWorld() == null) return;
        limitPerSecond(hopperMoves, location, effective(maxItemsPerChunk), event::setCancelled);
    }

    /**
     * Counts one event in the location's chunk for the current second; past the limit the event
     * is cancelled, and at twice the limit the chunk is cleared when automatic clearing is on.
     */
    private void limitPerSecond(Map<ChunkKey, Window> counters, Location location, int limit,
                                Consumer<Boolean> cancel) {
        long now = System.currentTimeMillis();
        // Stale windows are swept only when a map holds more than 4096 chunks. The sweep drops
        // windows that began at least a second ago; a later event in such a chunk simply creates a
        // new one.
        if (counters.size() > 4096) {
            counters.values().removeIf(window -> now - window.start >= WINDOW_MILLIS);
        }
        World world = location.getWorld();
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        Window window = counters.computeIfAbsent(new ChunkKey(world.getUID(), chunkX, chunkZ), key -> new Window());
        int count;
        // Locking the chunk's window makes the reset check and the increment one step, so two
        // events at once in the same chunk cannot read the same count.
        synchronized (window) {
            if (now - window.start >= WINDOW_MILLIS) {
                window.start = now;
                window.count = 0;
            }
            count = ++window.count;
        }
        // Events up to the limit pass: with limit 10, the 11th and later events in the same window
        // are cancelled.
        if (count <= limit) return;
        cancel.accept(true);
        // Equality rather than at-least clears the chunk once per window: with limit 10 only the
        // 20th event clears it, and later events are only cancelled.
        if (autoChunkClear && count == limit * 2) clearChunk(world, chunkX, chunkZ);
    }

    // ── Clearing ────────────────────────────────────────────────────────────

    /** Removes every dropped item, falling block and primed TNT from every world. */
    public void clearLag() {
        int removed = 0;
        // Walks every entity of every world the server lists, not only crowded chunks, and logs
        // the total removed.
        for (World world : Bukkit.getServer().getWorlds()) {
            for (Entity entity : world.getEntities()) {
                if (removeIfClearable(entity)) removed++;
            }
        }
        plugin.getLogger().info("[NovaAC] ClearLag removed " + removed + " entities.");
    }

    private void clearChunk(World world, int chunkX, int chunkZ) {
        int removed = 0;
        for (Entity entity : entitiesInChunk(world, chunkX, chunkZ)) {
            if (removeIfClearable(entity)) removed++;
        }
        plugin.getLogger().info("[NovaAC] Anti-lag cleared chunk " + chunkX + "," + chunkZ + " in "
                + world.getName() + " (" + removed + " entities).");
    }

    private static boolean removeIfClearable(Entity entity) {
        // Items match by class and the rest by type name, so a name in the set that the server's
        // entity types lack never matches.
        if (!(entity instanceof Item) && !CLEARED_TYPES.contains(entity.getType().name())) return false;
        entity.remove();
        return true;
    }

    private static List<Entity> entitiesInChunk(World world, int chunkX, int chunkZ) {
        // The box is centred on the chunk at y 0. Half-widths of 8 cover the 16 blocks of the
        // chunk, and the vertical half-height reaches 4096 blocks above and below.
        Location centre = new Location(world, (chunkX << 4) + 8.0, 0.0, (chunkZ << 4) + 8.0);
        List<Entity> inChunk = new ArrayList<>();
        for (Entity entity : world.getNearbyEntities(centre, 8.0, 4096.0, 8.0)) {
            Location location = entity.getLocation();
            // The query can return entities lying just past the chunk's border, so they are
            // filtered with the same shift used for the event's chunk; an entity at x 16.0, for
            // example, is in chunk 1, not chunk 0.
            if (location != null && location.getBlockX() >> 4 == chunkX && location.getBlockZ() >> 4 == chunkZ) {
                inChunk.add(entity);
            }
        }
        return inChunk;
    }
}
