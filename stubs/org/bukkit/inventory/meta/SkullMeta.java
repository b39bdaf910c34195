// Stand-in for the Bukkit API (org.bukkit.inventory.meta.SkullMeta): only the members this project calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

/** Meta of a head item. */
public interface SkullMeta extends ItemMeta {
    OfflinePlayer getOwningPlayer();
    boolean setOwningPlayer(OfflinePlayer owner);
    @Override
    SkullMeta clone();
}
