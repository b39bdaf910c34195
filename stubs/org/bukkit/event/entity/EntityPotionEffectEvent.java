// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityPotionEffectEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.potion.PotionEffect;

/** A potion effect on an entity is added, changed, removed or cleared. */
public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    /** What happens to the effect. */
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }

    /** Where the change comes from. */
    public enum Cause {
        AREA_EFFECT_CLOUD, ARROW, ATTACK, BEACON, COMMAND, CONDUIT, FOOD, MILK, PLUGIN, POTION_DRINK, SPIDER_SPAWN, TOTEM, UNKNOWN, WITHER_ROSE
    }

    private boolean cancel;
    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private final Cause cause;
    private final Action action;
    private boolean override;

    public EntityPotionEffectEvent(LivingEntity livingEntity, PotionEffect oldEffect, PotionEffect newEffect, Cause cause,
            Action action, boolean override) {
        super(livingEntity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
        this.cause = cause;
        this.action = action;
        this.override = override;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public PotionEffect getOldEffect() { return oldEffect; }
    public PotionEffect getNewEffect() { return newEffect; }
    public Cause getCause() { return cause; }
    public Action getAction() { return action; }
    public boolean isOverride() { return override; }
    @Override public boolean isCancelled() { return cancel; }
    @Override public void setCancelled(boolean cancel) { this.cancel = cancel; }
}
