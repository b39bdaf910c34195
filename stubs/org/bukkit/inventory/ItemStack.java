// Stand-in for the Bukkit API (org.bukkit.inventory.ItemStack): only the members this project calls; it makes its own ItemMeta.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.StandInItemMeta;

/** A stack of items of one type, with metadata and enchantments. */
public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private short durability;
    private ItemMeta meta;
    /**
     * Enchantments are kept apart from the meta here, so clearing the meta keeps them and air
     * holds them; Bukkit stores them in the meta.
     */
    private Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) { this(type, amount, (short) 0); }

    public ItemStack(Material type, int amount, short damage) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
        this.durability = damage;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public short getDurability() { return durability; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    public int getEnchantmentLevel(Enchantment ench) { return enchantments.getOrDefault(ench, 0); }

    /** Adds an enchantment at any level, without checking it fits the item. */
    public void addUnsafeEnchantment(Enchantment ench, int level) { enchantments.put(ench, level); }

    /** A copy of this stack's meta (a fresh one if it has none); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandInItemMeta.forType(type) : StandInItemMeta.copyFor(meta, type);
    }

    public boolean hasItemMeta() { return meta != null && !StandInItemMeta.isEmpty(meta); }

    /** Stores a copy of itemMeta (null clears it); false for air, which holds no meta. */
    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        // Only air is refused here and any meta is converted to this type's kind; Bukkit returns
        // false when the meta's kind does not apply to the material.
        if (type.isAir()) return false;
        meta = StandInItemMeta.copyFor(itemMeta, type);
        return true;
    }

    /** Equal in everything but amount. */
    public boolean isSimilar(ItemStack stack) {
        if (stack == null) return false;
        if (stack == this) return true;
        return type == stack.type && durability == stack.durability && hasItemMeta() == stack.hasItemMeta()
                && (!hasItemMeta() || meta.equals(stack.meta)) && enchantments.equals(stack.enchantments);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + type.hashCode();
        hash = hash * 31 + amount;
        hash = hash * 31 + (durability & 0xffff);
        hash = hash * 31 + (hasItemMeta() ? meta.hashCode() : 0);
        hash = hash * 31 + enchantments.hashCode();
        return hash;
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack copy = (ItemStack) super.clone();
            if (meta != null) copy.meta = StandInItemMeta.copyFor(meta, type);
            copy.enchantments = new LinkedHashMap<>(enchantments);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ItemStack{").append(type.name()).append(" x ").append(amount);
        if (hasItemMeta()) sb.append(", ").append(meta);
        if (!enchantments.isEmpty()) sb.append(", enchants=").append(enchantments);
        return sb.append('}').toString();
    }
}
