/*
 * Gives one player a view of the world as that player perceives it. Every block read is passed to
 * a ChunkWorldView built for the same owner and world. Block updates and chunk removals are
 * written twice: first to that layered view's delta, then to the shared ChunkCache instance, both
 * keyed by the owner and the current world UID. The world UID is volatile, and it changes when a
 * read names a different World or when setWorldUid is called. Each of these paths also updates the
 * layered view, so it and the cache keep the same key.
 */
package anticheat;

import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Holds a per-player perceived world (block updates, chunk removals).
 */
public final class PlayerWorldView implements WorldCache {

    private final ChunkCache chunkTracker;
    private final ChunkWorldView layeredWorld;

    private final UUID ownerUid;
    private volatile UUID worldUid;

    public PlayerWorldView(UUID worldUid) {
        // With this constructor the owner UID is null, and that null is passed to both the layered
        // view and the cache calls.
        this(null, worldUid);
    }

    public PlayerWorldView(UUID ownerUid, UUID worldUid) {
        this.ownerUid = ownerUid;
        this.worldUid = worldUid;
        // A shared singleton, so writes made here are seen by anything else that reads ChunkCache.
        this.chunkTracker = ChunkCache.getInstance();
        this.layeredWorld = new ChunkWorldView(ownerUid, worldUid);
    }

    public ChunkWorldView getLayeredWorld() {
        return layeredWorld;
    }

    @Override
    public Material getMaterial(int x, int y, int z) {
        return getBlockType(x, y, z);
    }

    @Override
    public Material getBlockType(int x, int y, int z) {
        return layeredWorld.getBlockType(x, y, z);
    }

    /**
     * Reads the perceived block type from the layered world, switching to the
     * given world first if it differs. Returns AIR for a null world.
     */
    public Material getBlockType(World world, int x, int y, int z) {
        if (world == null) return Material.AIR;
        // The world is switched before the read so that the layered view, and any later
        // updateBlock or removeChunk calls, use this world's UID instead of the previous one.
        if (!world.getUID().equals(this.worldUid)) {
            setWorldUid(world.getUID());
        }
        return layeredWorld.getBlockType(world, x, y, z);
    }

    /** BlockAccess: solidity from the layered world. */
    @Override
    public boolean isSolid(int x, int y, int z) {
        return layeredWorld.isSolid(x, y, z);
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        return layeredWorld.isKnown(x, y, z);
    }

    @Override
    public boolean hasKnownData() {
        return layeredWorld.hasKnownData();
    }

    public boolean isKnownRegion(int minX, int minZ, int maxX, int maxZ) {
        return layeredWorld.isKnownRegion(minX, minZ, maxX, maxZ);
    }

    public boolean isKnownMovement(int fromX, int fromZ, int toX, int toZ) {
        return layeredWorld.isKnownMovement(fromX, fromZ, toX, toZ);
    }

    @Override
    public boolean isLiquid(int x, int y, int z) {
        return layeredWorld.isLiquid(x, y, z);
    }

    @Override
    public int fluidLevel(int x, int y, int z) {
        return layeredWorld.fluidLevel(x, y, z);
    }

    @Override
    public boolean isFluid(int x, int y, int z, boolean lava) {
        return layeredWorld.isFluid(x, y, z, lava);
    }

    @Override
    public boolean isAir(int x, int y, int z) {
        return layeredWorld.isAir(x, y, z);
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        return layeredWorld.getBlockId(x, y, z);
    }

    public void tickPlayerRegion(int cx, int cy, int cz) {
    }

    public double[] getCollisionBox(int x, int y, int z) {
        return layeredWorld.getCollisionBox(x, y, z);
    }

    public UUID getWorldUid() {
        return worldUid;
    }

    public void setWorldUid(UUID worldUid) {
        // The field and the layered view are set together. If only one were set, cache writes and
        // delta writes would go to different worlds.
        this.worldUid = worldUid;
        layeredWorld.setWorldUid(worldUid);
    }

    public UUID getOwnerUid() {
        return ownerUid;
    }

    public void updateBlock(int x, int y, int z, int globalId) {
        // The local delta is written first, so this view's own reads see the new id at once. The
        // cache write then uses whatever worldUid holds at that moment.
        layeredWorld.setDeltaBlock(x, y, z, globalId);
        chunkTracker.updateBlock(
            ownerUid,
            worldUid,
            x,
            y,
            z,
            globalId
        );
    }

    public void removeChunk(int chunkX, int chunkZ) {
        // The chunk's delta is cleared before the shared cache entry is removed, so a later read
        // no longer finds that chunk's overrides.
        layeredWorld.clearChunkDelta(chunkX, chunkZ);
        chunkTracker.removeChunk(
            ownerUid,
            worldUid,
            chunkX,
            chunkZ
        );
    }

    public double regionKnownRatio(
        int sampleX,
        int sampleY,
        int sampleZ,
        int radius
    ) {
        return layeredWorld.regionKnownRatio(
            sampleX,
            sampleY,
            sampleZ,
            radius
        );
    }

    public boolean isGhostRisk(int x, int y, int z) {
        return layeredWorld.isGhostRisk(x, y, z);
    }
}
