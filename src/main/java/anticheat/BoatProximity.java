package anticheat;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.util.BoundingBox;

/**
 * Whether a boat is where a player could be standing on or against it: boats collide like blocks,
 * so a ground claim next to one can be real.
 */
public final class BoatProximity {
    /** Horizontal reach beyond the player's footprint. */
    private static final double MARGIN = 0.5;
    /** How far below the feet a boat's top may be. */
    private static final double DEPTH = 0.6;

    private BoatProximity() {}

    /** Looks around the position of the last movement packet, or the server position without one. */
    public static boolean isNearBoat(Player player, PlayerData data) {
        if (player == null) return false;
        Location at = data != null ? data.getLastRawMovementPacketLocation() : null;
        if (at == null) at = player.getLocation();
        if (at == null || at.getWorld() == null) return false;
        // 0.3 is half the player's width, so the zone reaches 0.8 from the centre.
        double reach = 0.3 + MARGIN;
        // The zone runs from 0.6 below the feet to 0.1 above them.
        BoundingBox zone = new BoundingBox(at.getX() - reach, at.getY() - DEPTH, at.getZ() - reach,
                at.getX() + reach, at.getY() + 0.1, at.getZ() + reach);
        // The query reaches a block past the zone on each axis; boats are then matched by box
        // overlap with the zone.
        for (Entity entity : at.getWorld().getNearbyEntities(at, reach + 1.0, DEPTH + 1.0, reach + 1.0)) {
            if (entity instanceof Boat && entity.getBoundingBox() != null && entity.getBoundingBox().overlaps(zone)) {
                return true;
            }
        }
        return false;
    }
}
