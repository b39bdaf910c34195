// Stand-in for PacketEvents (com.github.retrooper.packetevents.util.Vector3d): only the members this project calls.
package com.github.retrooper.packetevents.util;

/** A position or velocity in three doubles. */
public final class Vector3d {
    /**
     * Compared by identity, unlike PacketEvents.
     */
    private final double x;
    private final double y;
    private final double z;

    public Vector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
