// Stand-in for the Bukkit API (org.bukkit.event.entity.EntitySpawnEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity spawns; cancelled, it does not. */
public class EntitySpawnEvent extends EntityEvent implements Cancellable {
    private boolean canceled;

    public EntitySpawnEvent(Entity spawnee) { super(spawnee); }

    public Location getLocation() { return getEntity().getLocation(); }
    @Override public boolean isCancelled() { return canceled; }
    @Override public void setCancelled(boolean cancel) { this.canceled = cancel; }
}
