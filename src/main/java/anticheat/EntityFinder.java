package anticheat;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * Finds the entity that a client packet names by its network id, among those the player can see.
 */
public final class EntityFinder {
    private EntityFinder() {}

    /** The entity with that id near the viewer, the viewer itself, or null. */
    public static Entity byId(Player viewer, int entityId) {
        // EntityQueries does the lookup; this class is a separate entry point to it.
        return EntityQueries.byId(viewer, entityId);
    }
}
