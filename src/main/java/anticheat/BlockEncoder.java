package anticheat;

import org.bukkit.Material;

/**
 * Numeric material ids of older replay files: an id is the material's position in
 * {@code Material.values()} plus one, and 0 stands for an empty slot.
 */
final class BlockEncoder {
    private static final Material[] MATERIALS = Material.values();

    private BlockEncoder() {
    }

    /** The material of a cached id, or null for 0 or an id past the known materials. */
    static Material decodeCachedMaterial(int id) {
        return id > 0 && id <= MATERIALS.length ? MATERIALS[id - 1] : null;
    }
}
