// Stand-in for the Bukkit API (org.bukkit.WorldBorder): only the members this project calls.
package org.bukkit;

/** The square border of a world. */
public interface WorldBorder {
    Location getCenter();
    double getSize();
}
