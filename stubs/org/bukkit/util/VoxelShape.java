// Stand-in for the Bukkit API (org.bukkit.util.VoxelShape): only the members this project calls.
package org.bukkit.util;

import java.util.Collection;

/** The boxes that make up a block's collision shape. */
public interface VoxelShape {
    Collection<BoundingBox> getBoundingBoxes();
}
