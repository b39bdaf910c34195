/*
 * Holds one movement sample (position, rotation, ground flag, packet timestamp, last confirmed
 * transaction id, client version ordinal and Bedrock flag) as a record. fromLocations builds it
 * from a Bukkit move's target location and the player's PlayerData, and the accessors return the
 * stored values.
 */
package anticheat;

import org.bukkit.Location;

/**
 * Input immutabil pentru pipeline-ul de miscare.
 * Produs o singura data din (from, to) + data.
 *
 * <p>Constructorul public nu validează intrările: caller-ul este responsabil
 * să furnizeze coordonate valide.
 */
public record MoveInput(
        double x, double y, double z,
        float yaw, float pitch,
        boolean onGround,
        boolean hasPos, boolean hasRot,
        long timestampPacket,
        int transactionAtReceive,
        int clientVersionOrdinal,
        boolean bedrock
) {
    /**
     * Explicit canonical constructor that copies each argument into its component in the declared
     * order.
     */
    public MoveInput(
            double x, double y, double z,
            float yaw, float pitch,
            boolean onGround,
            boolean hasPos, boolean hasRot,
            long timestampPacket,
            int transactionAtReceive,
            int clientVersionOrdinal,
            boolean bedrock
    ) {
        this.x = x; this.y = y; this.z = z;
        this.yaw = yaw; this.pitch = pitch;
        this.onGround = onGround;
        this.hasPos = hasPos; this.hasRot = hasRot;
        this.timestampPacket = timestampPacket;
        this.transactionAtReceive = transactionAtReceive;
        this.clientVersionOrdinal = clientVersionOrdinal;
        this.bedrock = bedrock;
    }

    public static MoveInput fromLocations(
            Location from,
            Location to,
            PlayerData data,
            long timestampPacket
    ) {
        // Uses the destination and falls back to the origin; if both are null, every coordinate
        // and angle is zero.
        Location loc = to != null ? to : from;
        double x = loc != null ? loc.getX() : 0;
        double y = loc != null ? loc.getY() : 0;
        double z = loc != null ? loc.getZ() : 0;
        float yaw = loc != null ? loc.getYaw() : 0f;
        float pitch = loc != null ? loc.getPitch() : 0f;

        // A null data yields false here, matching the zero defaults used below.
        boolean onGround = data != null && data.isClientOnGround();
        // Both flags are set to true on every path, whether or not position or rotation changed
        // between from and to.
        boolean hasPos = true, hasRot = true;

        int transactionId = 0;
        boolean bedrock = false;
        // Nothing in this method assigns the version ordinal, so inputs built here always carry 0.
        int versionOrdinal = 0;

        if (data != null) {
            bedrock = data.isBedrockPlayer();
        }
        // Reads the clock's lastConfirmed value as the transaction id; it stays 0 when data or its
        // clock is null.
        if (data != null && data.clock() != null) {
            transactionId = data.clock().lastConfirmed();
        }

        return new MoveInput(
                x, y, z, yaw, pitch, onGround,
                hasPos, hasRot, timestampPacket, transactionId, versionOrdinal, bedrock
        );
    }

    /**
     * Each accessor returns its component unchanged.
     */
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public float yaw() { return yaw; }
    public float pitch() { return pitch; }
    public boolean onGround() { return onGround; }
    public boolean hasPos() { return hasPos; }
    public boolean hasRot() { return hasRot; }
    public long timestampPacket() { return timestampPacket; }
    public int transactionAtReceive() { return transactionAtReceive; }
    public int clientVersionOrdinal() { return clientVersionOrdinal; }
    public boolean bedrock() { return bedrock; }
}
