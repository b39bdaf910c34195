// Stand-in for the Bukkit API (org.bukkit.entity.Entity): only the members this project calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Any entity in a world. */
public interface Entity {
    int getEntityId();
    UUID getUniqueId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    BoundingBox getBoundingBox();
    double getHeight();
    boolean isOnGround();
    boolean isInWater();
    float getFallDistance();
    int getFreezeTicks();
    boolean isDead();
    void remove();
    Vector getVelocity();
    void setVelocity(Vector velocity);
    boolean hasGravity();
    void setGravity(boolean gravity);
    void setInvulnerable(boolean flag);
    void setCustomName(String name);
    void setCustomNameVisible(boolean flag);
    List<Entity> getNearbyEntities(double x, double y, double z);
    List<Entity> getPassengers();
    Entity getVehicle();
    boolean isInsideVehicle();
    boolean teleport(Location location);
    boolean teleport(Location location, TeleportCause cause);
}
