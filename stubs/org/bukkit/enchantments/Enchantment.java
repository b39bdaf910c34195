// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): the enchantments this project names.
package org.bukkit.enchantments;

import org.bukkit.NamespacedKey;

/** An item enchantment. */
public final class Enchantment {
    public static final Enchantment DEPTH_STRIDER = new Enchantment("depth_strider");
    public static final Enchantment EFFICIENCY = new Enchantment("efficiency");
    public static final Enchantment SOUL_SPEED = new Enchantment("soul_speed");

    private final NamespacedKey key;

    private Enchantment(String key) { this.key = NamespacedKey.minecraft(key); }

    public NamespacedKey getKey() { return key; }

    @Override
    public String toString() { return "Enchantment[" + key + "]"; }
}
