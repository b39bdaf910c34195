// Stand-in for the Bukkit API (org.bukkit.entity.Vehicle).
package org.bukkit.entity;

/** An entity others can ride. */
public interface Vehicle extends Entity {
}
