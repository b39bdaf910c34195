package anticheat;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Tracked position and rotation of an entity.
 */
public class TrackedPosition {
    private final int entityId;
    private volatile double positionX;
    private volatile double positionY;
    private volatile double positionZ;
    private volatile float yaw;
    private volatile float pitch;
    private volatile long timestamp;

    public TrackedPosition(int entityId, double x, double y, double z, float yaw, float pitch) {
        this.entityId = entityId;
        this.positionX = x;
        this.positionY = y;
        this.positionZ = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.timestamp = System.currentTimeMillis();
    }

    public int getEntityId() {
        return entityId;
    }

    public double getX() {
        return positionX;
    }

    public void setX(double x) {
        this.positionX = x;
    }

    public double getY() {
        return positionY;
    }

    public void setY(double y) {
        this.positionY = y;
    }

    public double getZ() {
        return positionZ;
    }

    public void setZ(double z) {
        this.positionZ = z;
    }

    public float getYaw() {
        return yaw;
    }

    public void setYaw(float yaw) {
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public void setPitch(float pitch) {
        this.pitch = pitch;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Convert back to Bukkit Location
     */
    public Location toLocation(World world) {
        return new Location(world, positionX, positionY, positionZ, yaw, pitch);
    }

    /**
     * Set the absolute position and refresh the timestamp
     */
    public synchronized void updatePosition(double newX, double newY, double newZ) {
        this.positionX = newX;
        this.positionY = newY;
        this.positionZ = newZ;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Set the absolute position and rotation and refresh the timestamp
     */
    public synchronized void updatePositionAndRotation(double newX, double newY, double newZ, float newYaw, float newPitch) {
        this.positionX = newX;
        this.positionY = newY;
        this.positionZ = newZ;
        this.yaw = newYaw;
        this.pitch = newPitch;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Create a copy of this position
     */
    public synchronized TrackedPosition copy() {
        TrackedPosition copy = new TrackedPosition(entityId, positionX, positionY, positionZ, yaw, pitch);
        copy.timestamp = this.timestamp;
        return copy;
    }
}
