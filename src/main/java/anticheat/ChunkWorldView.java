package anticheat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;

/**
 * One player's layered view of a world. A read takes the first layer that knows the block: the
 * player's own block changes ({@link #setDeltaBlock}), the player's chunk snapshots in
 * {@link ChunkCache}, the shared snapshots, and on the main thread the server's world itself.
 * Safe to read from any thread; off the main thread a block no layer knows reads as unknown.
 */
public final class ChunkWorldView implements WorldAccess {
    private final ChunkCache cache = ChunkCache.getInstance();
    private final UUID ownerUid;
    /**
     * chunk() reads this once into a local, so a concurrent world switch cannot mix two worlds
     * within one look-up.
     */
    private volatile UUID worldUid;
    /** Block changes of this player, by chunk and then by block. */
    private final Map<Long, Map<Long, Integer>> deltas = new ConcurrentHashMap<>();
    /** Set once a read finds a cached chunk of the current world. */
    private volatile boolean chunkSeen;

    public ChunkWorldView(UUID ownerUid, UUID worldUid) {
        this.ownerUid = ownerUid;
        this.worldUid = worldUid;
    }

    /** Switching worlds drops the block changes of the old one. */
    public void setWorldUid(UUID worldUid) {
        // Null-safe equality; setting the same world again keeps the player's block changes.
        if (worldUid == null ? this.worldUid == null : worldUid.equals(this.worldUid)) return;
        // The old world's changes are dropped before the new world is published.
        deltas.clear();
        chunkSeen = false;
        this.worldUid = worldUid;
    }

    public void setDeltaBlock(int x, int y, int z, int blockId) {
        deltas.computeIfAbsent(chunkKey(x >> 4, z >> 4), key -> new ConcurrentHashMap<>())
                .put(blockKey(x, y, z), blockId);
    }

    public void clearChunkDelta(int chunkX, int chunkZ) {
        deltas.remove(chunkKey(chunkX, chunkZ));
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        int id = knownId(x, y, z);
        // 0 means no layer knows the block; off the main thread liveWorld is null and the read
        // stays 0.
        if (id != 0) return id;
        World world = liveWorld(null);
        return world != null ? MaterialCodec.encode(world.getBlockAt(x, y, z).getType()) : 0;
    }

    @Override
    public Material getMaterial(int x, int y, int z) {
        Material type = MaterialCodec.decodeCachedMaterial(getBlockId(x, y, z));
        // Unknown or undecodable ids read as AIR.
        return type != null ? type : Material.AIR;
    }

    /** The block in the given world: this view's layers when it is this view's world. */
    public Material getBlockType(World world, int x, int y, int z) {
        if (world == null) return Material.AIR;
        // The layers only ever describe this view's world, so another world goes straight to the
        // live read.
        if (world.getUID().equals(worldUid)) {
            Material known = MaterialCodec.decodeCachedMaterial(knownId(x, y, z));
            if (known != null) return known;
        }
        // On the main thread this is the given world itself; off it, null, and the block reads as
        // AIR.
        World live = liveWorld(world);
        Material type = live != null ? live.getBlockAt(x, y, z).getType() : null;
        return type != null ? type : Material.AIR;
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        return knownId(x, y, z) != 0;
    }

    @Override
    public boolean hasKnownData() {
        return chunkSeen || !deltas.isEmpty();
    }

    /** The bounds of the block's collision boxes {minX, minY, minZ, maxX, maxY, maxZ}, or null for none. */
    public double[] getCollisionBox(int x, int y, int z) {
        double[][] boxes = BlockStateCodec.boxesAt(this, x, y, z);
        if (boxes.length == 0) return null;
        // The first box is cloned so growing the union never alters a box boxesAt returned.
        double[] bounds = boxes[0].clone();
        for (double[] box : boxes) {
            for (int i = 0; i < 3; i++) {
                bounds[i] = Math.min(bounds[i], box[i]);
                bounds[i + 3] = Math.max(bounds[i + 3], box[i + 3]);
            }
        }
        return bounds;
    }

    /**
     * True when every chunk the block rectangle touches has data in a layer, or on the main thread
     * is loaded in the live world.
     */
    public boolean isKnownRegion(int minX, int minZ, int maxX, int maxZ) {
        World live = liveWorld(null);
        // min and max let the corners come in either order; >> 4 floors negatives to the right
        // chunk.
        for (int cx = Math.min(minX, maxX) >> 4; cx <= Math.max(minX, maxX) >> 4; cx++) {
            for (int cz = Math.min(minZ, maxZ) >> 4; cz <= Math.max(minZ, maxZ) >> 4; cz++) {
                // A single changed block in a chunk is enough for the delta layer to count that
                // chunk as known.
                if (!deltas.containsKey(chunkKey(cx, cz)) && chunk(ownerUid, cx, cz) == null
                        && chunk(null, cx, cz) == null && (live == null || !live.isChunkLoaded(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isKnownMovement(int fromX, int fromZ, int toX, int toZ) {
        return isKnownRegion(Math.min(fromX, toX), Math.min(fromZ, toZ), Math.max(fromX, toX), Math.max(fromZ, toZ));
    }

    /** The share of known blocks in the cube of the given radius around the sample, 0 to 1. */
    public double regionKnownRatio(int sampleX, int sampleY, int sampleZ, int radius) {
        // A negative radius counts as 0, so total is at least 1 and the division never divides by
        // zero; radius 1 samples 27 blocks.
        int r = Math.max(0, radius);
        int known = 0;
        int total = 0;
        for (int x = sampleX - r; x <= sampleX + r; x++) {
            for (int y = sampleY - r; y <= sampleY + r; y++) {
                for (int z = sampleZ - r; z <= sampleZ + r; z++) {
                    total++;
                    if (isKnown(x, y, z)) known++;
                }
            }
        }
        return (double) known / total;
    }

    /**
     * True when the player has a block change here that the server's own state does not confirm:
     * it differs from the shared snapshot or the live world, or neither can be read.
     */
    public boolean isGhostRisk(int x, int y, int z) {
        Integer delta = delta(x, y, z);
        if (delta == null) return false;
        // Only the shared snapshot stands for the server here, never the player's own.
        int server = cachedId(null, x, y, z);
        if (server == 0) {
            World world = liveWorld(null);
            // Off the main thread, with no shared snapshot to compare against, the change counts
            // as a risk.
            if (world == null) return true;
            server = MaterialCodec.encode(world.getBlockAt(x, y, z).getType());
        }
        // Ids that decode to the same material count as agreeing.
        return MaterialCodec.decodeCachedMaterial(server) != MaterialCodec.decodeCachedMaterial(delta);
    }

    /** The id from the player's changes or the cached snapshots, 0 when none knows it. */
    private int knownId(int x, int y, int z) {
        Integer delta = delta(x, y, z);
        if (delta != null) return delta;
        // With no owner the owner layer is skipped, since a null owner would look up the shared
        // snapshot instead.
        int id = ownerUid != null ? cachedId(ownerUid, x, y, z) : 0;
        return id != 0 ? id : cachedId(null, x, y, z);
    }

    private Integer delta(int x, int y, int z) {
        Map<Long, Integer> chunk = deltas.get(chunkKey(x >> 4, z >> 4));
        return chunk == null ? null : chunk.get(blockKey(x, y, z));
    }

    private int cachedId(UUID owner, int x, int y, int z) {
        CachedChunk chunk = chunk(owner, x >> 4, z >> 4);
        return chunk == null ? 0 : chunk.getBlockId(x, y, z);
    }

    private CachedChunk chunk(UUID owner, int chunkX, int chunkZ) {
        UUID world = worldUid;
        if (world == null) return null;
        CachedChunk chunk = cache.getChunk(owner, world, chunkX, chunkZ);
        // Any look-up that finds a chunk sets this, including isKnownRegion and isGhostRisk; only
        // a world switch clears it.
        if (chunk != null) chunkSeen = true;
        return chunk;
    }

    /** The world to read live, or null off the main thread or when it is not loaded. */
    private World liveWorld(World given) {
        // With no server running, every read stays inside the cached layers.
        if (Bukkit.getServer() == null || !Bukkit.isPrimaryThread()) return null;
        if (given != null) return given;
        UUID world = worldUid;
        return world == null ? null : Bukkit.getWorld(world);
    }

    private static long chunkKey(int chunkX, int chunkZ) {
        // The mask stops a negative z from filling the high half: chunk (1, -1) gives
        // 0x00000001FFFFFFFF.
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    /** x and z within the chunk and the full y; the chunk key tells chunks apart. */
    private static long blockKey(int x, int y, int z) {
        // y sits above bit 8 and may be negative; x = 17, y = 64, z = -1 gives 16384 + 16 + 15 =
        // 16415.
        return ((long) y << 8) | ((x & 0xF) << 4) | (z & 0xF);
    }
}
