// Stand-in for the Bukkit API (org.bukkit.entity.LivingEntity): only the members this project calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** An entity with health, effects and equipment. */
public interface LivingEntity extends Entity {
    double getHealth();
    double getMaxHealth();
    double getEyeHeight();
    Location getEyeLocation();
    Block getTargetBlockExact(int maxDistance);
    Collection<PotionEffect> getActivePotionEffects();
    PotionEffect getPotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    AttributeInstance getAttribute(Attribute attribute);
    boolean isClimbing();
    boolean isGliding();
    boolean isRiptiding();
    boolean isSwimming();
    EntityEquipment getEquipment();
    void setCanPickupItems(boolean pickup);
    void setCollidable(boolean collidable);
}
