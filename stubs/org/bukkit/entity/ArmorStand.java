// Stand-in for the Bukkit API (org.bukkit.entity.ArmorStand): only the members this project calls.
package org.bukkit.entity;

/** An armour stand. */
public interface ArmorStand extends LivingEntity {
    void setArms(boolean arms);
    void setBasePlate(boolean basePlate);
    void setVisible(boolean visible);
}
