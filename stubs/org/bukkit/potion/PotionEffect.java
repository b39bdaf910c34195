// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect): only the members this project calls.
package org.bukkit.potion;

/** An effect of some type, strength and remaining duration (in ticks). */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        if (type == null) throw new IllegalArgumentException("effect type cannot be null");
        this.type = type;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() { return type; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PotionEffect e && type.equals(e.type) && duration == e.duration && amplifier == e.amplifier;
    }

    @Override
    public int hashCode() { return java.util.Objects.hash(type, duration, amplifier); }

    @Override
    public String toString() { return type.getName() + ":" + duration + "t-x" + amplifier; }
}
