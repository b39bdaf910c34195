// Stand-in Minecraft server: a block position of the flat world (org.bukkit.block.Block, BlockState, VoxelShape).
package standin;

import java.util.Collection;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.VoxelShape;

/** A view of one position: its type is read from (and written to) the world each time. */
final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() { return world; }
    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public Location getLocation() { return new Location(world, x, y, z); }
    public Material getType() { return world.typeAt(x, y, z); }
    /**
     * applyPhysics is ignored, unlike Bukkit, where true updates neighbours.
     */
    public void setType(Material type, boolean applyPhysics) { world.setTypeAt(x, y, z, type); }
    public void setType(Material type) { setType(type, true); }
    public boolean isPassable() { return !getType().isSolid(); }

    /** A solid block is one full cube; anything else has no collision. */
    public VoxelShape getCollisionShape() {
        // Any solid type is a full cube, unlike Bukkit's partial shapes for slabs or stairs.
        List<BoundingBox> boxes = isPassable() ? List.of() : List.of(new BoundingBox(0, 0, 0, 1, 1, 1));
        return new VoxelShape() {
            public Collection<BoundingBox> getBoundingBoxes() {
                return boxes.stream().map(BoundingBox::clone).toList();
            }
        };
    }

    /** A snapshot of the type now; update writes it back. */
    public BlockState getState() {
        Material captured = getType();
        return new BlockState() {
            public Material getType() { return captured; }
            public boolean update(boolean force, boolean applyPhysics) {
                if (!force && StandInBlock.this.getType() != captured) return false;
                setType(captured, applyPhysics);
                return true;
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() { return ((x * 31) + y) * 31 + z; }

    @Override
    public String toString() { return "Block{" + world.getName() + "," + x + "," + y + "," + z + "," + getType() + "}"; }
}
