// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffectType): the effect types this project names, with their keys and legacy names.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

/** A kind of potion effect. */
public final class PotionEffectType {
    /**
     * Only these eight types exist here; Bukkit has every vanilla effect.
     */
    public static final PotionEffectType SPEED = new PotionEffectType("speed", "SPEED");
    public static final PotionEffectType SLOWNESS = new PotionEffectType("slowness", "SLOW");
    public static final PotionEffectType HASTE = new PotionEffectType("haste", "FAST_DIGGING");
    public static final PotionEffectType MINING_FATIGUE = new PotionEffectType("mining_fatigue", "SLOW_DIGGING");
    public static final PotionEffectType JUMP_BOOST = new PotionEffectType("jump_boost", "JUMP");
    public static final PotionEffectType LEVITATION = new PotionEffectType("levitation", "LEVITATION");
    public static final PotionEffectType SLOW_FALLING = new PotionEffectType("slow_falling", "SLOW_FALLING");
    public static final PotionEffectType DOLPHINS_GRACE = new PotionEffectType("dolphins_grace", "DOLPHINS_GRACE");

    private final NamespacedKey key;
    private final String name;

    private PotionEffectType(String key, String name) {
        this.key = NamespacedKey.minecraft(key);
        this.name = name;
    }

    public NamespacedKey getKey() { return key; }

    /** The legacy (pre-1.20.5) constant name, e.g. JUMP for jump_boost. */
    public String getName() { return name; }

    @Override
    public String toString() { return "PotionEffectType[" + key + "]"; }
}
