// Stand-in for the Bukkit API (org.bukkit.World): only the members this project calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/** A world of blocks and entities. */
public interface World {
    String getName();
    UUID getUID();
    Block getBlockAt(int x, int y, int z);
    boolean isChunkLoaded(int x, int z);
    List<Player> getPlayers();
    List<Entity> getEntities();
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);
    WorldBorder getWorldBorder();
    void playSound(Location location, Sound sound, float volume, float pitch);
    RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks);
    Entity spawnEntity(Location location, EntityType type);
    LightningStrike strikeLightningEffect(Location location);
}
