// Stand-in Minecraft server: a rideable vehicle (org.bukkit.entity.Vehicle, org.bukkit.entity.Boat): a boat, a minecart or a horse.
package standin;

import org.bukkit.Location;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/** Moves only when its rider moves it; its velocity is the last step it took. */
class StandInVehicle extends StandInEntity implements org.bukkit.entity.Vehicle {
    /** A boat. */
    static final class BoatEntity extends StandInVehicle implements Boat {
        BoatEntity(Location location) { super(EntityType.OAK_BOAT, location); }
    }

    StandInVehicle(EntityType type, Location location) {
        super(type, location);
        onGround = world().groundUnder(location);
    }

    static StandInVehicle of(EntityType type, Location location) {
        // Only OAK_BOAT gives a Boat here. On a real server every boat type is one.
        return type == EntityType.OAK_BOAT ? new BoatEntity(location) : new StandInVehicle(type, location);
    }

    /** Goes to {@code to}; each passenger sits at the new position, keeping their rotation. */
    void moveTo(Location to, boolean onGround) {
        location = to.clone();
        this.onGround = onGround;
        for (Entity e : getPassengers()) {
            StandInEntity rider = (StandInEntity) e;
            Location seat = to.clone();
            seat.setYaw(rider.location.getYaw());
            seat.setPitch(rider.location.getPitch());
            rider.location = seat;
            rider.onGround = false;
            rider.fallDistance = 0;
        }
    }
}
