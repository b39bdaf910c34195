// Stand-in for PacketEvents (com.github.retrooper.packetevents.util.Vector3i): only the members this project calls.
package com.github.retrooper.packetevents.util;

/** A block position. */
public final class Vector3i {
    /**
     * Compared by identity, unlike PacketEvents.
     */
    private final int x;
    private final int y;
    private final int z;

    public Vector3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }
}
