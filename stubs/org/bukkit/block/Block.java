// Stand-in for the Bukkit API (org.bukkit.block.Block): only the members this project calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.util.VoxelShape;

/** One block position in a world. */
public interface Block {
    World getWorld();
    int getX();
    int getY();
    int getZ();
    Location getLocation();
    Material getType();
    void setType(Material type, boolean applyPhysics);
    BlockState getState();
    boolean isPassable();
    VoxelShape getCollisionShape();
}
