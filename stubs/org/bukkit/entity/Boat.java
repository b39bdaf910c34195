// Stand-in for the Bukkit API (org.bukkit.entity.Boat).
package org.bukkit.entity;

/** A boat. */
public interface Boat extends Vehicle {
}
