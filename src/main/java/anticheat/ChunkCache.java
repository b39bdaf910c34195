package anticheat;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Snapshots of the blocks near each player, one {@link CachedChunk} per owner, world and chunk,
 * holding block ids as {@link MaterialCodec} encodes them (0 = not captured). Snapshots are taken
 * on the main thread; reads, updates and the clean-up are safe from any thread. A chunk nobody
 * touched for a minute and nobody holds is dropped by {@link #cleanupStale()}.
 */
public final class ChunkCache {
    private static final ChunkCache INSTANCE = new ChunkCache();
    private static final long STALE_MILLIS = 60_000L;
    /** Blocks captured above and below the player's feet. */
    private static final int SNAPSHOT_HALF_HEIGHT = 8;

    private final Map<Key, CachedChunk> chunks = new ConcurrentHashMap<>();

    /**
     * A null owner marks the shared snapshot: updateWorldBlock writes it, retainOwners keeps it
     * and clearOwner never matches it.
     */
    private record Key(UUID owner, UUID world, int x, int z) {}

    private ChunkCache() {}

    public static ChunkCache getInstance() {
        return INSTANCE;
    }

    /** The owner's snapshot of a chunk, or null when none is cached. */
    public CachedChunk getChunk(UUID owner, UUID world, int chunkX, int chunkZ) {
        return chunks.get(new Key(owner, world, chunkX, chunkZ));
    }

    /**
     * Reads the blocks of the chunks within radius (in chunks) of the player, from 8 below to 8
     * above their feet, into the player's snapshots. Main thread only.
     */
    public void snapshotRadius(Player player, int radius) {
        Location location = player.getLocation();
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        // >> 4 is floor division by 16, so block x = -1 falls in chunk -1, not chunk 0.
        int centreX = location.getBlockX() >> 4;
        int centreZ = location.getBlockZ() >> 4;
        // The slab is 17 blocks tall: 8 below, the feet level and 8 above.
        int minY = location.getBlockY() - SNAPSHOT_HALF_HEIGHT;
        int maxY = location.getBlockY() + SNAPSHOT_HALF_HEIGHT;
        long now = System.currentTimeMillis();
        for (int cx = centreX - radius; cx <= centreX + radius; cx++) {
            for (int cz = centreZ - radius; cz <= centreZ + radius; cz++) {
                // computeIfAbsent creates the chunk once, so a concurrent updateBlock for the same
                // key writes into the same instance.
                CachedChunk chunk = chunks.computeIfAbsent(new Key(player.getUniqueId(), world.getUID(), cx, cz),
                        key -> new CachedChunk());
                // Writes straight into the live sections (one section look-up per chunk, not one
                // per block), under the chunk's monitor as setBlock does.
                int[][] sections = chunk.getSections();
                synchronized (chunk) {
                    for (int y = minY; y <= maxY; y++) {
                        // The +32 moves negative sections to non-negative indexes (y = -64 gives
                        // -4 + 32 = 28); a y whose section falls outside the array is skipped, not
                        // thrown on.
                        int si = (y >> 4) + 32;
                        if (si < 0 || si >= sections.length) continue;
                        // A section is allocated on first write; 4096 = 16 × 16 × 16 blocks.
                        if (sections[si] == null) sections[si] = new int[4096];
                        for (int x = 0; x < 16; x++) {
                            for (int z = 0; z < 16; z++) {
                                // x takes bits 8-11, z bits 4-7 and local y bits 0-3 (x 2, z 3, y
                                // 5 gives 512 + 48 + 5 = 565); as this bypasses setBlock, the
                                // layout must agree with CachedChunk's own.
                                sections[si][(x << 8) | (z << 4) | (y & 0xF)] = MaterialCodec.encode(
                                        world.getBlockAt((cx << 4) + x, y, (cz << 4) + z).getType());
                            }
                        }
                    }
                }
                // Stamped after the write, so the clean-up cannot judge the chunk by a time older
                // than its data.
                chunk.setTimestamp(now);
            }
        }
    }

    /** Marks the player's cached chunks within radius as in use, so the clean-up keeps them. */
    public void touchNearbyChunks(Player player, int radius) {
        Location location = player.getLocation();
        World world = location == null ? null : location.getWorld();
        if (world == null) return;
        int centreX = location.getBlockX() >> 4;
        int centreZ = location.getBlockZ() >> 4;
        long now = System.currentTimeMillis();
        for (int cx = centreX - radius; cx <= centreX + radius; cx++) {
            for (int cz = centreZ - radius; cz <= centreZ + radius; cz++) {
                CachedChunk chunk = chunks.get(new Key(player.getUniqueId(), world.getUID(), cx, cz));
                if (chunk != null) chunk.setTimestamp(now);
            }
        }
    }

    /** Records one block of the owner's view, creating the chunk's snapshot if needed. */
    public void updateBlock(UUID owner, UUID world, int x, int y, int z, int blockId) {
        // Unlike updateWorldBlock, this creates the snapshot when the owner has none yet.
        CachedChunk chunk = chunks.computeIfAbsent(new Key(owner, world, x >> 4, z >> 4), key -> new CachedChunk());
        chunk.setBlock(x, y, z, blockId);
        chunk.setTimestamp(System.currentTimeMillis());
    }

    /** Records a block change in every snapshot of that chunk: the given owners' and the shared one. */
    public void updateWorldBlock(Iterable<UUID> owners, UUID world, int x, int y, int z, int blockId) {
        // Only snapshots already cached are changed; a chunk nobody captured is not created here.
        setIfCached(new Key(null, world, x >> 4, z >> 4), x, y, z, blockId);
        for (UUID owner : owners) {
            setIfCached(new Key(owner, world, x >> 4, z >> 4), x, y, z, blockId);
        }
    }

    private void setIfCached(Key key, int x, int y, int z, int blockId) {
        CachedChunk chunk = chunks.get(key);
        if (chunk != null) chunk.setBlock(x, y, z, blockId);
    }

    /**
     * Removes the snapshot whatever its reference count.
     */
    public void removeChunk(UUID owner, UUID world, int chunkX, int chunkZ) {
        chunks.remove(new Key(owner, world, chunkX, chunkZ));
    }

    /** Drops every snapshot of the owner. */
    public void clearOwner(UUID owner) {
        // A null owner matches nothing, so the shared snapshots cannot be dropped through here.
        chunks.keySet().removeIf(key -> owner != null && owner.equals(key.owner()));
    }

    /** Drops the snapshots of owners not in the given set (players who left); shared ones stay. */
    public void retainOwners(Set<UUID> owners) {
        chunks.keySet().removeIf(key -> key.owner() != null && !owners.contains(key.owner()));
    }

    /** Drops chunks not touched for a minute that nobody holds. Safe off the main thread. */
    public void cleanupStale() {
        long cutoff = System.currentTimeMillis() - STALE_MILLIS;
        // Both must hold: a held chunk stays however old, and a count of zero or below counts as
        // unheld.
        chunks.values().removeIf(chunk -> chunk.getTimestamp() < cutoff && chunk.getReferenceCount() <= 0);
    }
}
