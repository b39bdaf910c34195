package anticheat;

import org.bukkit.Material;

/**
 * Read access to blocks by coordinates. A block id is what {@link MaterialCodec} stores (material
 * in the low bits, 0 = unknown) with the shape state of {@link CollisionShapes} in the bits above;
 * {@link BlockStateCodec} turns it into shapes and collision boxes.
 */
public interface BlockAccess {

    /** The material at the position; AIR where nothing is known. */
    Material getMaterial(int x, int y, int z);

    /** The block id at the position, 0 where nothing is known. */
    int getBlockId(int x, int y, int z);

    /**
     * True when this view holds block data for the position; elsewhere getMaterial reads AIR and
     * getBlockId 0.
     */
    boolean isKnown(int x, int y, int z);

    /** True when this view holds any block data at all. */
    boolean hasKnownData();

    /** The block type as this view perceives it. */
    default Material getBlockType(int x, int y, int z) {
        return getMaterial(x, y, z);
    }

    /** True when the block has at least one collision box. */
    default boolean isSolid(int x, int y, int z) {
        return BlockStateCodec.boxesAt(this, x, y, z).length > 0;
    }

    default boolean isAir(int x, int y, int z) {
        Material type = getBlockType(x, y, z);
        // A null type counts as air, so a position without a known material reads as empty.
        return type == null || type.isAir();
    }

    /** Water (bubble columns included) when lava is false, lava when it is true. */
    default boolean isFluid(int x, int y, int z, boolean lava) {
        Material type = getBlockType(x, y, z);
        return lava ? type == Material.LAVA : type == Material.WATER || type == Material.BUBBLE_COLUMN;
    }

    default boolean isLiquid(int x, int y, int z) {
        // Covers water, bubble columns and lava.
        return isFluid(x, y, z, false) || isFluid(x, y, z, true);
    }

    /** The fluid level (0 = source) of a liquid block, -1 for any other block. */
    default int fluidLevel(int x, int y, int z) {
        if (!isLiquid(x, y, z)) return -1;
        // A negative level from the shape bits reads as 0, the level of a source.
        return Math.max(0, CollisionShapes.fluidLevel(getBlockId(x, y, z)));
    }
}
