// Stand-in Minecraft server: a living entity (org.bukkit.entity.LivingEntity, AttributeInstance): health, effects, attributes.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.EntityType;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.RayTraceResult;

/** Health up to 20, potion effects that run out with the ticks, and the attributes with their vanilla base values. */
abstract class StandInLiving extends StandInEntity implements org.bukkit.entity.LivingEntity {
    /** One attribute at its vanilla base value (nothing in the stand-in modifies attributes). */
    private record Attr(double value) implements AttributeInstance {
        public double getValue() { return value; }
    }

    private record Active(PotionEffect effect, long endTick) {}

    protected final StandInServer server;
    protected volatile double health = 20;
    private final Map<PotionEffectType, Active> effects = new LinkedHashMap<>();
    private final Map<Attribute, Attr> attributes = new EnumMap<>(Attribute.class);
    private volatile boolean gliding, swimming, riptiding, canPickupItems = true, collidable = true;

    StandInLiving(StandInServer server, EntityType type, Location location) {
        super(type, location);
        this.server = server;
        // Only movement speed and gravity exist here, so getAttribute gives null for any other
        // attribute such as max health, which Bukkit living entities do have.
        attributes.put(Attribute.MOVEMENT_SPEED, new Attr(type == EntityType.PLAYER ? 0.1 : 0.0));
        attributes.put(Attribute.GRAVITY, new Attr(0.08));
    }

    public double getHealth() { return health; }
    /**
     * Health outside 0 to the maximum is clamped here, unlike Bukkit, which throws
     * IllegalArgumentException for such a value.
     */
    public void setHealth(double health) { this.health = Math.max(0, Math.min(getMaxHealth(), health)); }
    /**
     * The maximum is a fixed 20 for every entity type here, while in Bukkit it comes from the
     * entity's max-health attribute.
     */
    public double getMaxHealth() { return 20; }
    public double getEyeHeight() { return getHeight() * 0.85; }
    public Location getEyeLocation() { return getLocation().add(0, getEyeHeight(), 0); }
    /** The first block the line of sight meets within the distance, fluids passed through. */
    public Block getTargetBlockExact(int maxDistance) {
        Location eye = getEyeLocation();
        RayTraceResult hit = world().rayTraceBlocks(eye, eye.getDirection(), maxDistance, FluidCollisionMode.NEVER, false);
        return hit == null ? null : hit.getHitBlock();
    }
    public AttributeInstance getAttribute(Attribute attribute) { return attributes.get(attribute); }
    public boolean isClimbing() {
        String block = location.getBlock().getType().name();
        return block.contains("LADDER") || block.contains("VINE") || block.equals("SCAFFOLDING");
    }
    public boolean isGliding() { return gliding; }
    public void setGliding(boolean gliding) { this.gliding = gliding; }
    public boolean isRiptiding() { return riptiding; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public void setCanPickupItems(boolean pickup) { canPickupItems = pickup; }
    public boolean getCanPickupItems() { return canPickupItems; }
    public void setCollidable(boolean collidable) { this.collidable = collidable; }
    public boolean isCollidable() { return collidable; }

    public synchronized Collection<PotionEffect> getActivePotionEffects() {
        Collection<PotionEffect> list = new ArrayList<>();
        for (Active a : effects.values()) list.add(a.effect());
        return list;
    }

    public synchronized PotionEffect getPotionEffect(PotionEffectType type) {
        Active a = effects.get(type);
        // The effect comes back with the duration it was added with, while in Bukkit the returned
        // effect's duration counts down as ticks pass.
        return a == null ? null : a.effect();
    }

    public boolean hasPotionEffect(PotionEffectType type) { return getPotionEffect(type) != null; }

    /** Adds (or replaces) an effect unless an {@link EntityPotionEffectEvent} listener cancels it. */
    public boolean addPotionEffect(PotionEffect effect, EntityPotionEffectEvent.Cause cause) {
        PotionEffect old = getPotionEffect(effect.getType());
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, effect, cause,
                old == null ? EntityPotionEffectEvent.Action.ADDED : EntityPotionEffectEvent.Action.CHANGED, true);
        server.pluginManager().callEvent(event);
        if (event.isCancelled()) return false;
        synchronized (this) {
            effects.put(effect.getType(), new Active(effect, server.tick() + effect.getDuration()));
        }
        return true;
    }

    public boolean addPotionEffect(PotionEffect effect) { return addPotionEffect(effect, EntityPotionEffectEvent.Cause.PLUGIN); }

    /** Ends every effect (as milk does), each unless an {@link EntityPotionEffectEvent} listener cancels it. */
    void clearEffects(EntityPotionEffectEvent.Cause cause) {
        for (PotionEffect old : getActivePotionEffects()) {
            EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, null, cause, EntityPotionEffectEvent.Action.CLEARED, false);
            server.pluginManager().callEvent(event);
            if (!event.isCancelled()) {
                synchronized (this) {
                    effects.remove(old.getType());
                }
            }
        }
    }

    /** Called each tick: effects whose time is up end. */
    synchronized void tickEffects(long tick) {
        effects.values().removeIf(a -> a.effect().getDuration() >= 0 && a.endTick() <= tick);
    }

    /** Takes damage; at zero health the entity dies. */
    void damage(double amount) {
        // No EntityDamageEvent is raised here and armour is ignored, unlike Bukkit's damage.
        setHealth(health - amount);
        if (health <= 0) die();
    }

    abstract void die();
}
