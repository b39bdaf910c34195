// Stand-in for the Bukkit API (org.bukkit.util.BoundingBox): only the members this project calls.
package org.bukkit.util;

/** A mutable axis-aligned box. */
public class BoundingBox implements Cloneable {
    /**
     * No equals or hashCode here, so two boxes compare by identity, unlike Bukkit's BoundingBox,
     * which compares the corners.
     */
    private double minX;
    private double minY;
    private double minZ;
    private double maxX;
    private double maxY;
    private double maxZ;

    /**
     * Accepts NaN and infinite corners, unlike Bukkit, which rejects non-finite values with an
     * exception.
     */
    public BoundingBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        minX = Math.min(x1, x2);
        minY = Math.min(y1, y2);
        minZ = Math.min(z1, z2);
        maxX = Math.max(x1, x2);
        maxY = Math.max(y1, y2);
        maxZ = Math.max(z1, z2);
    }

    public double getMinX() { return minX; }
    public double getMinY() { return minY; }
    public double getMinZ() { return minZ; }
    public double getMaxX() { return maxX; }
    public double getMaxY() { return maxY; }
    public double getMaxZ() { return maxZ; }

    /** Grows every side by the given amounts (negative shrinks, never past the centre). */
    public BoundingBox expand(double x, double y, double z) {
        double nMinX = minX - x, nMaxX = maxX + x;
        double nMinY = minY - y, nMaxY = maxY + y;
        double nMinZ = minZ - z, nMaxZ = maxZ + z;
        if (nMinX > nMaxX) { double c = (minX + maxX) / 2; nMinX = nMaxX = c; }
        if (nMinY > nMaxY) { double c = (minY + maxY) / 2; nMinY = nMaxY = c; }
        if (nMinZ > nMaxZ) { double c = (minZ + maxZ) / 2; nMinZ = nMaxZ = c; }
        minX = nMinX; maxX = nMaxX;
        minY = nMinY; maxY = nMaxY;
        minZ = nMinZ; maxZ = nMaxZ;
        return this;
    }

    public BoundingBox shift(double x, double y, double z) {
        minX += x; maxX += x;
        minY += y; maxY += y;
        minZ += z; maxZ += z;
        return this;
    }

    /** True when the boxes share volume (touching faces do not count). */
    public boolean overlaps(BoundingBox other) {
        return minX < other.maxX && maxX > other.minX
                && minY < other.maxY && maxY > other.minY
                && minZ < other.maxZ && maxZ > other.minZ;
    }

    @Override
    public BoundingBox clone() {
        try {
            return (BoundingBox) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        return "BoundingBox [minX=" + minX + ", minY=" + minY + ", minZ=" + minZ + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "]";
    }
}
