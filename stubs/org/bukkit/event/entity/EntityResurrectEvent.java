// Stand-in for the Bukkit API (org.bukkit.event.entity.EntityResurrectEvent): only the members this project calls, and the real constructor.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.EquipmentSlot;

/** A dying entity is saved by a totem in the given hand (null: none); cancelled, it dies. */
public class EntityResurrectEvent extends EntityEvent implements Cancellable {
    private boolean cancelled;
    private final EquipmentSlot hand;

    public EntityResurrectEvent(LivingEntity what, EquipmentSlot hand) {
        super(what);
        this.hand = hand;
    }

    @Override
    public LivingEntity getEntity() { return (LivingEntity) entity; }

    public EquipmentSlot getHand() { return hand; }
    @Override public boolean isCancelled() { return cancelled; }
    @Override public void setCancelled(boolean cancel) { this.cancelled = cancel; }
}
