/*
 * Captures a fixed, read-only copy of block ids from a BlockAccess so later checks read stable
 * data. The public constructor walks an inclusive box and copies only the cells the source reports
 * as known. The static capture helpers derive that box from a radius or from x/z bounds. Lookups
 * go through a packed long key, and any cell outside the copy reads as id 0 or AIR.
 */
package anticheat;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * BlockSnapshot is an immutable capture of perceived block ids taken from a
 * BlockAccess. Falls back to AIR for unknown data.
 */
public final class BlockSnapshot implements BlockAccess {

    /**
     * True when at least one cell was copied or the source already reported known data, so the
     * snapshot can still count as known when the box held nothing.
     */
    private final boolean hasKnown;
    private final Map<Long, Integer> blockIds;

    public BlockSnapshot(
        BlockAccess src,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ
    ) {
        Map<Long, Integer> map = new HashMap<>();
        boolean known = false;
        if (src != null) {
            // Every bound is inclusive, so the copy holds up to
            // (maxX-minX+1)*(maxY-minY+1)*(maxZ-minZ+1) cells. Unknown cells get no entry at all,
            // which is what lets isKnown tell them apart from stored air.
            for (int x = minX; x <= maxX; x++) for (
                int y = minY;
                y <= maxY;
                y++
            ) for (int z = minZ; z <= maxZ; z++) {
                if (src.isKnown(x, y, z)) {
                    known = true;
                    map.put(blockKey(x, y, z), src.getBlockId(x, y, z));
                }
            }
        }
        this.blockIds = Collections.unmodifiableMap(map);
        this.hasKnown = known || (src != null && src.hasKnownData());
    }

    public BlockSnapshot() {
        this.blockIds = Collections.emptyMap();
        this.hasKnown = false;
    }

    private BlockSnapshot(Map<Long, Integer> blockIds, boolean hasKnown) {
        this.blockIds = Collections.unmodifiableMap(new HashMap<>(blockIds));
        this.hasKnown = hasKnown;
    }

    public static BlockSnapshot capture(
        BlockAccess src,
        int radius,
        int minY,
        int maxY
    ) {
        if (src == null) return new BlockSnapshot();

        // A negative radius is clamped to 0, which leaves the single column at x=0, z=0. A radius
        // of 2 scans x and z from -2 to 2, a 5 by 5 area.
        int r = Math.max(0, radius);
        return new BlockSnapshot(src, -r, minY, -r, r, maxY, r);
    }

    public static BlockSnapshot capture(
        BlockAccess world,
        int radius,
        int minY,
        int maxY,
        int centreY
    ) {
        // If maxY is below minY, the range shrinks to the single layer minY. For example, minY 10
        // and maxY 5 captures only y=10.
        int upperY = Math.max(minY, maxY);
        return capture(world, radius, minY, upperY);
    }

    public static BlockSnapshot captureRegion(
        BlockAccess world,
        int minX,
        int maxX,
        int minZ,
        int maxZ
    ) {
        if (world == null) return new BlockSnapshot();
        // The y range is always 0 through 255, whatever the world's real height.
        return new BlockSnapshot(world, minX, 0, minZ, maxX, 255, maxZ);
    }

    public BlockSnapshotMutator mutate() {
        return new BlockSnapshotMutator(this);
    }

    private static long blockKey(int x, int y, int z) {
        // Keeps the low 26 bits of x in bits 38 to 63 and of z in bits 12 to 37, and the low 12
        // bits of y in bits 0 to 11. Coordinates wider than these fields share keys, and a
        // negative y such as -1 maps to 4095.
        long packed =
            (((long) (x & 0x3FFFFFF)) << 38) |
            (((long) (z & 0x3FFFFFF)) << 12);
        return packed | (y & 0xFFF);
    }

    @Override
    public Material getMaterial(int x, int y, int z) {
        Integer id = blockIds.get(blockKey(x, y, z));
        if (id == null) return Material.AIR;
        // If an id cannot be decoded, this returns AIR instead of null.
        Material m = MaterialCodec.decodeCachedMaterial(id);
        return m != null ? m : Material.AIR;
    }

    @Override
    public int getBlockId(int x, int y, int z) {
        Integer id = blockIds.get(blockKey(x, y, z));
        if (id == null) {
            return 0;
        }
        return id;
    }

    @Override
    public boolean isKnown(int x, int y, int z) {
        return blockIds.containsKey(blockKey(x, y, z));
    }

    @Override
    public boolean hasKnownData() {
        // A non-empty map also counts as known, even when the flag passed to the private
        // constructor was false.
        if (!hasKnown && blockIds.isEmpty()) {
            return false;
        }
        return true;
    }
}
