// Stand-in implementation of ItemMeta/SkullMeta and PersistentDataContainer (in a real server the server provides them).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;

/** Item meta kept in memory; heads get the SkullMeta kind, potions the PotionMeta kind. */
public class StandInItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;
    private Data data = new Data();

    /** A fresh meta of the kind that type carries. */
    public static ItemMeta forType(Material type) {
        // Only POTION gets potion meta here, and only the player and zombie heads get skull meta;
        // in a real server splash and lingering potions and tipped arrows also get PotionMeta, and
        // every skull and head type gets SkullMeta.
        if (type == Material.POTION) return new Potion();
        return type == Material.PLAYER_HEAD || type == Material.ZOMBIE_HEAD ? new Skull() : new StandInItemMeta();
    }

    /** A copy of meta as the kind that type carries (keeping name, lore, data, owner when both are heads, effects when both are potions). */
    public static ItemMeta copyFor(ItemMeta meta, Material type) {
        StandInItemMeta source = (StandInItemMeta) meta;
        StandInItemMeta copy = (StandInItemMeta) forType(type);
        copy.displayName = source.displayName;
        copy.lore = source.lore == null ? null : new ArrayList<>(source.lore);
        copy.data = source.data.copy();
        if (copy instanceof Skull s && source instanceof Skull o) s.owner = o.owner;
        if (copy instanceof Potion p && source instanceof Potion o) p.effects.addAll(o.effects);
        return copy;
    }

    /** True when meta holds nothing an empty meta would not. */
    public static boolean isEmpty(ItemMeta meta) {
        StandInItemMeta m = (StandInItemMeta) meta;
        return m.displayName == null && m.lore == null && m.data.values.isEmpty()
                && !(m instanceof Skull s && s.owner != null) && !(m instanceof Potion p && !p.effects.isEmpty());
    }

    @Override public boolean hasDisplayName() { return displayName != null && !displayName.isEmpty(); }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name; }
    @Override public boolean hasLore() { return lore != null && !lore.isEmpty(); }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lore) { this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public StandInItemMeta clone() {
        try {
            StandInItemMeta copy = (StandInItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof StandInItemMeta o) || obj.getClass() != getClass()) return false;
        return Objects.equals(displayName, o.displayName) && Objects.equals(lore, o.lore) && data.values.equals(o.data.values)
                && (!(this instanceof Skull s) || Objects.equals(s.owner, ((Skull) o).owner))
                && (!(this instanceof Potion p) || p.effects.equals(((Potion) o).effects));
    }

    /**
     * Leaves out the skull owner and the potion effects, which the real meta hashes, so metas that
     * differ only in those collide, though equal metas still hash alike.
     */
    @Override
    public int hashCode() { return Objects.hash(displayName, lore, data.values); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("META:{");
        if (displayName != null) sb.append("display-name=").append(displayName);
        if (lore != null) sb.append(sb.length() > 6 ? ", " : "").append("lore=").append(lore);
        if (!data.values.isEmpty()) sb.append(sb.length() > 6 ? ", " : "").append("data=").append(data.values);
        if (this instanceof Potion p && !p.effects.isEmpty()) sb.append(sb.length() > 6 ? ", " : "").append("custom-effects=").append(p.effects);
        return sb.append('}').toString();
    }

    /** Meta of a head, with its owning player. */
    public static final class Skull extends StandInItemMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override public OfflinePlayer getOwningPlayer() { return owner; }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }

        @Override public Skull clone() { return (Skull) super.clone(); }
    }

    /** Meta of a potion, with the effects it gives when drunk. */
    public static final class Potion extends StandInItemMeta implements PotionMeta {
        private List<PotionEffect> effects = new ArrayList<>();

        @Override
        public boolean addCustomEffect(PotionEffect effect, boolean overwrite) {
            int i = 0;
            while (i < effects.size() && effects.get(i).getType() != effect.getType()) i++;
            if (i == effects.size()) return effects.add(effect);
            if (overwrite) effects.set(i, effect);
            return overwrite;
        }

        @Override public List<PotionEffect> getCustomEffects() { return new ArrayList<>(effects); }

        @Override
        public Potion clone() {
            Potion copy = (Potion) super.clone();
            copy.effects = new ArrayList<>(effects);
            return copy;
        }
    }

    /** Values by key; a value is read back only through a type of its own class. */
    static final class Data implements PersistentDataContainer {
        private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

        @Override
        public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
            Objects.requireNonNull(key, "key");
            Objects.requireNonNull(value, "value");
            values.put(key, type.getComplexType().cast(value));
        }

        @Override
        public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            return v != null && type.getComplexType().isInstance(v);
        }

        @Override
        public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
            Object v = values.get(key);
            if (v == null) return null;
            if (!type.getComplexType().isInstance(v)) {
                throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName()
                        + ") cannot store " + type.getComplexType().getSimpleName());
            }
            return type.getComplexType().cast(v);
        }

        Data copy() {
            Data d = new Data();
            d.values.putAll(values);
            return d;
        }
    }
}
