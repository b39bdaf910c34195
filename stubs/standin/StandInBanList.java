// Stand-in Minecraft server: the name ban list (org.bukkit.BanList), kept in memory.
package standin;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.BanList;

/** Bans by player name, ignoring case; a ban with an expiry date lapses then. */
final class StandInBanList implements BanList {
    record Entry(String target, String reason, Date expires, String source) {}

    private final Map<String, Entry> bans = new ConcurrentHashMap<>();

    private static String key(String name) { return name.toLowerCase(Locale.ROOT); }

    Entry entry(String target) {
        Entry e = bans.get(key(target));
        if (e != null && e.expires() != null && e.expires().before(new Date())) {
            bans.remove(key(target), e);
            return null;
        }
        return e;
    }

    public boolean isBanned(String target) { return entry(target) != null; }

    public void addBan(String target, String reason, Date expires, String source) {
        bans.put(key(target), new Entry(target, reason, expires == null ? null : new Date(expires.getTime()), source));
    }

    public void pardon(String target) { bans.remove(key(target)); }
}
