// Stand-in for the Bukkit API (org.bukkit.entity.LightningStrike).
package org.bukkit.entity;

/** A lightning strike. */
public interface LightningStrike extends Entity {
}
