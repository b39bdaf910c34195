// Stand-in for the Bukkit API (org.bukkit.BanList): only the members this project calls.
package org.bukkit;

import java.util.Date;

/** A list of bans of one kind. */
public interface BanList {
    enum Type { NAME }

    boolean isBanned(String target);

    /** Bans target until expires (null = forever). */
    void addBan(String target, String reason, Date expires, String source);

    void pardon(String target);
}
