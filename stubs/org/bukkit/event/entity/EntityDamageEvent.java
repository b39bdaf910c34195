// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityDamageEvent): the members this project calls, damage and cause, and the real constructor.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

/** An entity takes damage; cancelled, it takes none. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    /** Why the damage happened. */
    public enum DamageCause { ENTITY_ATTACK, FALL, CUSTOM }

    private final DamageCause cause;
    private double damage;
    private boolean cancelled;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) {
        super(damagee);
        this.cause = cause;
        this.damage = damage;
    }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }

    /** The damage after modifiers; the stand-in has no armour or effect modifiers, so it is the raw damage. */
    public double getFinalDamage() { return damage; }

    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
