package anticheat;

import org.bukkit.Material;

/**
 * Block ids to shapes and collision boxes. The material part of an id is read with
 * {@link MaterialCodec}; the shape and its state are the bits {@link CollisionShapes} packs, and
 * its tables give the boxes. An id with no shape bits is a plain block: a full cube when its
 * material is solid, nothing otherwise.
 */
public final class BlockStateCodec {
    /**
     * One shared empty result for every block without boxes.
     */
    private static final double[][] NO_BOXES = new double[0][];

    private BlockStateCodec() {}

    public static int shape(int id) {
        return CollisionShapes.shape(id);
    }

    public static int extra(int id) {
        return CollisionShapes.extra(id);
    }

    public static int inferShape(Material material) {
        return CollisionShapes.inferShape(material);
    }

    /** True when the block of this id has a collision box. */
    public static boolean hasCollision(int id) {
        // Id 0 is unknown and never collides; the shape's own collision flag is asked before the
        // material.
        if (id == 0 || !CollisionShapes.hasCollision(id)) return false;
        if (shape(id) != CollisionShapes.NONE) return true;
        // No shape bits: a plain block collides exactly when its material is solid.
        Material material = MaterialCodec.decodeCachedMaterial(id);
        return material != null && material.isSolid();
    }

    /** The collision boxes of the id placed at x, y, z, each {minX, minY, minZ, maxX, maxY, maxZ}. */
    public static double[][] collisionBoxes(int id, int x, int y, int z) {
        return CollisionShapes.collisionBoxes(id, x, y, z);
    }

    /** True for materials an entity collides with. */
    static boolean isCollidable(Material type) {
        return type != null && type.isSolid();
    }

    /** The box of a block known only by its material, shaped as {@link CollisionShapes} infers. */
    static double[] materialBox(Material type, int x, int y, int z) {
        int code = MaterialCodec.encode(type);
        // State bits 0 give the default state of the inferred shape.
        return CollisionShapes.collisionBox(CollisionShapes.pack(code, inferShape(type), 0), x, y, z);
    }

    /**
     * The collision boxes of the block at x, y, z of a view, by the rule the collision resolution
     * uses: the id's boxes when there is an id, the material's box otherwise; webs and bubble
     * columns have none.
     */
    static double[][] boxesAt(BlockAccess world, int x, int y, int z) {
        int id = world.getBlockId(x, y, z);
        Material type = world.getBlockType(x, y, z);
        // Neither the material nor the id gives collision, so there is nothing to build.
        if (!isCollidable(type) && !hasCollision(id)) return NO_BOXES;
        int shape = shape(id);
        // Web and bubble shapes never yield boxes, whatever their material says.
        if (shape == CollisionShapes.WEB || shape == CollisionShapes.BUBBLE) return NO_BOXES;
        // A known id carries shape state and wins over the material; only an unknown id falls back
        // to the inferred shape.
        if (id != 0) return collisionBoxes(id, x, y, z);
        return new double[][]{materialBox(type, x, y, z)};
    }
}
