// Stand-in for the Bukkit API (org.bukkit.block.BlockState): only the members this project calls.
package org.bukkit.block;

import org.bukkit.Material;

/** A snapshot of a block, which update writes back. */
public interface BlockState {
    Material getType();
    boolean update(boolean force, boolean applyPhysics);
}
