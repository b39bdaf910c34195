/*
 * Looks up entities near a player or location and by entity ID, returning an empty collection or
 * null instead of throwing when the input is null, the world is missing,
 * FoliaScheduler.isOwnedByCurrentRegion denies the current thread, or Bukkit throws. The two
 * nearby overloads are the guarded base that anyNearby and copyNearby build on, while byId scans
 * online players first and then falls back to a region-guarded nearby scan.
 */
package anticheat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Entity lookup helpers. Nearby-entity queries are guarded by
 * {@link FoliaScheduler#isOwnedByCurrentRegion} and return empty when
 * executed from outside the owning region.
 */
public final class EntityQueries {
    private EntityQueries() { }

    // ===== Primary-thread query =====
    public static boolean isPrimaryThread() {
        // Any Throwable from the Bukkit call is swallowed and reported as false.
        try { return Bukkit.isPrimaryThread(); }
        catch (Throwable ignored) { }
        return false;
    }
    public static Collection<Entity> nearby(Player player, double x, double y, double z) {
        if (player == null) return Collections.emptyList();
        // Callers outside the owning region get an empty list, so an empty result can mean nothing
        // is nearby or that the lookup was not allowed here.
        if (!FoliaScheduler.isOwnedByCurrentRegion(player)) return Collections.emptyList();
        try {
            return player.getNearbyEntities(x, y, z);
        } catch (Throwable ignored) { return Collections.emptyList(); }
    }
    public static Collection<Entity> nearby(Location location, double x, double y, double z) {
        if (location == null) return Collections.emptyList();
        World world = location.getWorld();
        if (world == null) return Collections.emptyList();
        if (!FoliaScheduler.isOwnedByCurrentRegion(location)) return Collections.emptyList();
        try { return world.getNearbyEntities(location, x, y, z); }
        catch (Throwable ignored) { return Collections.emptyList(); }
    }
    public static boolean anyNearby(Player player, double x, double y, double z) {
        Collection<Entity> entities = nearby(player, x, y, z);
        return entities != null && !entities.isEmpty();
    }
    // ===== Thin wrapper around Bukkit with null-safety and region-safe checks =====
    public static Entity byId(Player viewer, int entityId) {
        if (viewer == null) return null;
        if (viewer.getEntityId() == entityId) return viewer;
        try {
            for (Player p : Bukkit.getOnlinePlayers()) {
                if (p.getEntityId() == entityId) return p;
            }
        } catch (Throwable ignored) { }
        // Online players were matched without a region check; only this scan of 8 blocks on each
        // axis needs the viewer's region to be owned.
        if (!FoliaScheduler.isOwnedByCurrentRegion(viewer)) return null;
        try {
            for (Entity entity : viewer.getNearbyEntities(8.0, 8.0, 8.0)) {
                if (entity.getEntityId() == entityId) return entity;
            }
        } catch (Throwable ignored) { }
        return null;
    }

    public static List<Entity> copyNearby(Player player, double x, double y, double z) {
        Collection<Entity> nearby = nearby(player, x, y, z);
        if (nearby == null || nearby.isEmpty()) return Collections.emptyList();
        // Returns a new ArrayList the caller owns; empty input instead yields the shared immutable
        // empty list, which must not be added to.
        return new ArrayList<>(nearby);
    }
}
