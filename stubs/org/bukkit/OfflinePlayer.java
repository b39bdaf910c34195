// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members this project calls.
package org.bukkit;

import java.util.UUID;

/** A player who may or may not be online. */
public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean hasPlayedBefore();
    boolean isOnline();
    boolean isOp();
}
