package anticheat;

import org.bukkit.Material;

/**
 * Numeric material ids of older replay files: an id is the material's position in
 * {@code Material.values()} plus one, and 0 stands for an empty slot.
 */
final class BlockEncoder {

    private BlockEncoder() {
    }

    /** The material of a cached id, or null for 0 or an id past the known materials. */
    static Material decodeCachedMaterial(int id) {
        // Old replay ids are read by the same rule MaterialCodec applies to cached ids.
        return MaterialCodec.decodeCachedMaterial(id);
    }
}
