// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer): only the members this project calls.
package org.bukkit.persistence;

import org.bukkit.NamespacedKey;

/** Custom values stored on an item, by key. */
public interface PersistentDataContainer {
    <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value);
    <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type);
    <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type);
}
