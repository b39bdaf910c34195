// Stand-in Minecraft server: an entity of the world (org.bukkit.entity.Entity); players and armour stands extend it.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.util.BoundingBox;
import org.bukkit.util.Vector;

/** Position, motion and riding state shared by every entity; each gets a unique entity id. */
abstract class StandInEntity implements Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final EntityType type;
    protected UUID uuid = UUID.randomUUID();
    protected volatile Location location;
    protected volatile Vector velocity = new Vector(0, 0, 0);
    protected volatile float fallDistance;
    protected volatile boolean onGround;
    protected volatile boolean dead;
    private volatile boolean gravity = true;
    private volatile boolean invulnerable;
    private volatile String customName;
    private volatile boolean customNameVisible;
    private volatile int freezeTicks;
    private volatile Entity vehicle;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();

    StandInEntity(EntityType type, Location location) {
        this.type = type;
        this.location = location.clone();
    }

    StandInWorld world() { return (StandInWorld) location.getWorld(); }

    /** Width of the entity's box. */
    double width() {
        return switch (type) {
            case PLAYER -> 0.6;
            case ARMOR_STAND -> 0.5;
            case ITEM -> 0.25;
            case OAK_BOAT -> 1.375;
            case MINECART -> 0.98;
            case HORSE -> 1.3964844;
            case END_CRYSTAL -> 2;
            // Types not listed get zero width and zero height, so their box is a single point,
            // while on a real server every entity type has its own size.
            default -> 0;
        };
    }

    public double getHeight() {
        return switch (type) {
            case PLAYER -> 1.8;
            case ARMOR_STAND -> 1.975;
            case ITEM -> 0.25;
            case OAK_BOAT -> 0.5625;
            case MINECART -> 0.7;
            case HORSE -> 1.6;
            case END_CRYSTAL -> 2;
            default -> 0;
        };
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }

    public BoundingBox getBoundingBox() {
        double w = width() / 2;
        Location l = location;
        return new BoundingBox(l.getX() - w, l.getY(), l.getZ() - w, l.getX() + w, l.getY() + getHeight(), l.getZ() + w);
    }

    public boolean isOnGround() { return onGround; }
    public boolean isInWater() { return location.getBlock().getType() == Material.WATER; }
    public float getFallDistance() { return fallDistance; }
    public int getFreezeTicks() { return freezeTicks; }
    public boolean isDead() { return dead; }

    /** Gone from the world: its passengers get off, and it leaves what it rides. */
    public void remove() {
        dead = true;
        for (Entity e : passengers) ((StandInEntity) e).ride(null);
        ride(null);
        world().removeEntity(this);
    }

    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public void setInvulnerable(boolean flag) { invulnerable = flag; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setCustomName(String name) { customName = name; }
    public String getCustomName() { return customName; }
    public void setCustomNameVisible(boolean flag) { customNameVisible = flag; }

    /** Entities whose boxes touch this one's, grown by the given amounts. */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        BoundingBox box = getBoundingBox().expand(x, y, z);
        List<Entity> near = new ArrayList<>();
        for (Entity e : world().getEntities()) {
            if (e != this && e.getBoundingBox().overlaps(box)) near.add(e);
        }
        return near;
    }

    public List<Entity> getPassengers() { return new ArrayList<>(passengers); }
    public Entity getVehicle() { return vehicle; }
    public boolean isInsideVehicle() { return vehicle != null; }

    /** Becomes a passenger of v, leaving any vehicle ridden before (null: only gets off). */
    void ride(StandInEntity v) {
        if (vehicle instanceof StandInEntity old) old.passengers.remove(this);
        vehicle = v;
        if (v != null) v.passengers.add(this);
    }

    public boolean teleport(Location location) { return teleport(location, TeleportCause.PLUGIN); }

    /** An entity that carries passengers stays where it is, as on a real server. */
    public boolean teleport(Location location, TeleportCause cause) {
        if (dead || !passengers.isEmpty()) return false;
        // A riding entity keeps its vehicle here, whereas Bukkit dismounts an entity that rides
        // something before teleporting it.
        this.location = location.clone();
        fallDistance = 0;
        return true;
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{id=" + id + ",type=" + type + "}"; }
}
