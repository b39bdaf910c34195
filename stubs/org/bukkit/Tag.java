// Stand-in for the Bukkit API (org.bukkit.Tag): the material tags this project reads, holding the materials of Material that carry them.
package org.bukkit;

import java.util.EnumSet;
import java.util.Set;

/** A named group of game objects. */
public interface Tag<T> {
    Tag<Material> MINEABLE_PICKAXE = new MaterialTag(EnumSet.of(Material.STONE, Material.DIAMOND_ORE, Material.OBSIDIAN,
            Material.SANDSTONE, Material.LIME_CONCRETE, Material.ICE, Material.ANVIL, Material.HOPPER, Material.ENDER_CHEST,
            Material.STONE_SLAB, Material.BEACON, Material.RESPAWN_ANCHOR));
    Tag<Material> MINEABLE_AXE = new MaterialTag(EnumSet.of(Material.CHEST, Material.LADDER, Material.VINE));
    Tag<Material> MINEABLE_SHOVEL = new MaterialTag(EnumSet.of(Material.DIRT, Material.GRASS_BLOCK, Material.SOUL_SAND,
            Material.SOUL_SOIL));
    /**
     * Empty here; in Bukkit both tags hold many of the game's blocks, none of which this Material
     * names.
     */
    Tag<Material> MINEABLE_HOE = new MaterialTag(EnumSet.noneOf(Material.class));
    Tag<Material> LEAVES = new MaterialTag(EnumSet.noneOf(Material.class));
    Tag<Material> WOOL = new MaterialTag(EnumSet.of(Material.RED_WOOL));

    boolean isTagged(T item);

    /** A tag over a fixed set of materials. */
    final class MaterialTag implements Tag<Material> {
        private final Set<Material> values;

        MaterialTag(Set<Material> values) { this.values = values; }

        @Override
        public boolean isTagged(Material item) { return values.contains(item); }
    }
}
