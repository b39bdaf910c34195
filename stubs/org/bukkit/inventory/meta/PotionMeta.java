// Stand-in for the Bukkit API (org.bukkit.inventory.meta.PotionMeta): the members the stand-in server calls.
package org.bukkit.inventory.meta;

import java.util.List;
import org.bukkit.potion.PotionEffect;

/** A potion's meta: the effects it gives when drunk. */
public interface PotionMeta extends ItemMeta {
    /** Adds the effect; one of the same type is replaced only with overwrite (else false). */
    boolean addCustomEffect(PotionEffect effect, boolean overwrite);
    List<PotionEffect> getCustomEffects();
    PotionMeta clone();
}
