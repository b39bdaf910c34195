// Stand-in for the Bukkit API (org.bukkit.util.NumberConversions): the conversions the other stand-in types use.
package org.bukkit.util;

/** Number helpers. */
public final class NumberConversions {
    private NumberConversions() {}

    public static int floor(double num) {
        int floor = (int) num;
        return floor == num ? floor : floor - (int) (Double.doubleToRawLongBits(num) >>> 63);
    }

    /**
     * Numeric strings give 0; Bukkit parses them.
     */
    public static int toInt(Object object) { return object instanceof Number n ? n.intValue() : 0; }
    public static long toLong(Object object) { return object instanceof Number n ? n.longValue() : 0L; }
    public static double toDouble(Object object) { return object instanceof Number n ? n.doubleValue() : 0.0; }
}
