package anticheat;

import org.bukkit.Location;
import org.bukkit.Material;

/**
 * Classifies the block at a position of a view through its {@link BlockProperties}: climbable
 * (ladders, vines, scaffolding), liquid, solid, or none of these.
 */
public final class BlockResolver {

    public enum BlockClass { NONE, CLIMBABLE, LIQUID, SOLID }

    private BlockResolver() {}

    /** The class of the block at the location; with climbableOnly, every other class reads as NONE. */
    public static BlockClass resolve(BlockAccess world, Location at, boolean climbableOnly) {
        if (world == null || at == null) return BlockClass.NONE;
        BlockProperties block = properties(world, at.getBlockX(), at.getBlockY(), at.getBlockZ());
        // Climbable is tested first, so a block that is climbable and also liquid or solid reads
        // as CLIMBABLE.
        if (block.climbable) return BlockClass.CLIMBABLE;
        if (climbableOnly) return BlockClass.NONE;
        if (block.liquid) return BlockClass.LIQUID;
        return block.solid ? BlockClass.SOLID : BlockClass.NONE;
    }

    private static BlockProperties properties(BlockAccess world, int x, int y, int z) {
        Material type = world.getBlockType(x, y, z);
        // A null type from the view reads as air.
        if (type == null) type = Material.AIR;
        int shape = BlockStateCodec.shape(world.getBlockId(x, y, z));
        // The shape bits or the material can mark a block climbable; the name test takes every
        // material with VINE in its name.
        boolean climbable = shape == CollisionShapes.LADDER || shape == CollisionShapes.SCAFFOLDING
                || type == Material.LADDER || type == Material.SCAFFOLDING || type.name().contains("VINE");
        return new BlockProperties(type.name(), world.isSolid(x, y, z), world.isLiquid(x, y, z), climbable);
    }
}
