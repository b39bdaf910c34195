// Stand-in for the Bukkit API (org.bukkit.Material): the materials this project names, each with its real block/item nature.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

/** A block or item type. */
public enum Material {
    // Air and fluids
    AIR(Material.B | Material.A), CAVE_AIR(Material.B | Material.A), VOID_AIR(Material.B | Material.A),
    WATER(Material.B), LAVA(Material.B), BUBBLE_COLUMN(Material.B),
    // Full opaque blocks
    STONE(Material.FULL), DIRT(Material.FULL), GRASS_BLOCK(Material.FULL), BEDROCK(Material.FULL), DIAMOND_ORE(Material.FULL),
    OBSIDIAN(Material.FULL), SANDSTONE(Material.FULL), LIME_CONCRETE(Material.FULL), RED_WOOL(Material.FULL),
    SOUL_SAND(Material.FULL), SOUL_SOIL(Material.FULL), TNT(Material.FULL), COMMAND_BLOCK(Material.FULL),
    REPEATING_COMMAND_BLOCK(Material.FULL), GLOWSTONE(Material.FULL), RESPAWN_ANCHOR(Material.FULL),
    // Solid blocks that do not fill their space or let light through
    ICE(Material.B | Material.S), BARRIER(Material.B | Material.S), BEACON(Material.B | Material.S),
    HONEY_BLOCK(Material.B | Material.S), END_PORTAL_FRAME(Material.B | Material.S), ANVIL(Material.B | Material.S),
    CHEST(Material.B | Material.S), ENDER_CHEST(Material.B | Material.S), HOPPER(Material.B | Material.S),
    STONE_SLAB(Material.B | Material.S), GRAY_STAINED_GLASS_PANE(Material.B | Material.S), LADDER(Material.B | Material.S),
    RED_BED(Material.B | Material.S, 1),
    // Blocks without collision
    COBWEB(Material.B), SCAFFOLDING(Material.B), VINE(Material.B), LEVER(Material.B), REDSTONE_TORCH(Material.B),
    REPEATER(Material.B), PLAYER_HEAD(Material.B), ZOMBIE_HEAD(Material.B), LILY_PAD(Material.B), FROGSPAWN(Material.B),
    RAIL(Material.B), POWERED_RAIL(Material.B), DETECTOR_RAIL(Material.B), ACTIVATOR_RAIL(Material.B),
    // Items
    ARROW(0), SPECTRAL_ARROW(0), BLAZE_ROD(0), BOOK(0), CLOCK(0), COMPASS(0), EMERALD(0), ENDER_EYE(0),
    ENDER_PEARL(0, 16), END_CRYSTAL(0), FEATHER(0), GLOWSTONE_DUST(0), GOLD_NUGGET(0), GUNPOWDER(0), ITEM_FRAME(0),
    LIME_DYE(0), RED_DYE(0), MAGMA_CREAM(0), MAP(0), NAME_TAG(0), PAPER(0), RABBIT_FOOT(0), REDSTONE(0),
    SHULKER_SHELL(0), SLIME_BALL(0), STICK(0), SUGAR(0), DRIED_KELP(Material.E), HONEY_BOTTLE(Material.E, 16),
    MUSHROOM_STEW(Material.E, 1), BOWL(0), GLASS_BOTTLE(0), BUCKET(0, 16),
    BOW(0, 1), DIAMOND_SWORD(0, 1), IRON_SWORD(0, 1), DIAMOND_PICKAXE(0, 1), IRON_AXE(0, 1), NETHERITE_AXE(0, 1), MACE(0, 1),
    DIAMOND_BOOTS(0, 1), IRON_BOOTS(0, 1), LEATHER_BOOTS(0, 1), IRON_CHESTPLATE(0, 1), LEATHER_CHESTPLATE(0, 1),
    IRON_HELMET(0, 1), LEATHER_LEGGINGS(0, 1), ELYTRA(0, 1), TOTEM_OF_UNDYING(0, 1), POTION(0, 1), MILK_BUCKET(0, 1),
    WATER_BUCKET(0, 1), SADDLE(0, 1), OAK_BOAT(0, 1), MINECART(0, 1), HOPPER_MINECART(0, 1), WRITABLE_BOOK(0, 1);

    private static final int B = 1, S = 2, O = 4, A = 8, E = 16, FULL = B | S | O;
    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material m : values()) BY_NAME.put(m.name(), m);
    }

    private final int flags;
    private final int maxStack;

    Material(int flags) { this(flags, 64); }

    Material(int flags, int maxStack) {
        this.flags = flags;
        this.maxStack = maxStack;
    }

    /** True for blocks that can be placed in the world. */
    public boolean isBlock() { return (flags & B) != 0; }

    /** True for blocks an entity collides with. */
    public boolean isSolid() { return (flags & S) != 0; }

    /** True for blocks that fill their space and block sight. */
    public boolean isOccluding() { return (flags & O) != 0; }

    public boolean isAir() { return (flags & A) != 0; }

    /** True for items a player can eat or drink for food. */
    public boolean isEdible() { return (flags & E) != 0; }

    public int getMaxStackSize() { return maxStack; }

    /** The material of that exact constant name, or null. */
    public static Material getMaterial(String name) { return name == null ? null : BY_NAME.get(name); }
}
