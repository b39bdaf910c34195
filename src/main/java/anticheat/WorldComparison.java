package anticheat;

import org.bukkit.Location;

/** Checks whether two locations are in the same world. */
public final class WorldComparison {
    private WorldComparison() { }
    public static boolean sameWorld(Location a, Location b) {
        // This returns false when either location is null.
        if (a == null || b == null) return false;
        // This returns false when either world is null, even if both are null.
        if (a.getWorld() == null || b.getWorld() == null) return false;
        return a.getWorld().equals(b.getWorld());
    }
}
