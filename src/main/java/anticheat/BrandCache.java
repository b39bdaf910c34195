/*
 * Keeps at most one pending brand string per player UUID in two shared concurrent maps, value and
 * write time. put stores both, consume takes both out and returns the brand only while fresh, and
 * remove drops them unread, so each brand is read at most once.
 */
package anticheat;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BrandCache {

    private static final ConcurrentHashMap<UUID, String> brands =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<UUID, Long> timestamps =
            new ConcurrentHashMap<>();

    private BrandCache() { }

    public static void put(UUID uuid, String brand) {
        // Null or empty input is ignored, leaving any earlier brand in place.
        if (uuid == null || brand == null || brand.isEmpty()) {
            return;
        }
        brands.put(uuid, brand);
        timestamps.put(uuid, System.currentTimeMillis());
    }

    public static String consume(UUID uuid) {
        if (uuid == null) {
            return null;
        }

        // Both entries are removed even when the brand turns out stale.
        Long ts = timestamps.remove(uuid);
        String value = brands.remove(uuid);
        if (value == null) {
            return null;
        }
        if (ts != null) {
            long age = System.currentTimeMillis() - ts;
            // Entries older than 30 seconds are treated as stale.
            if (age > 30000L) {
                // An age of exactly 30000 ms still returns the brand; 30001 ms returns null.
                return null;
            }
        }
        return value;
    }

    public static void remove(UUID uuid) {
        if (uuid == null) {
            return;
        }
        brands.remove(uuid);
        timestamps.remove(uuid);
    }
}
