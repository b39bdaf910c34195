package anticheat;

import org.bukkit.Material;
import org.bukkit.World;

/**
 * Block access to a whole world (not a captured region). {@link #live(World)} reads the server's
 * own blocks; {@link WorldCache} is the player's lag-compensated view.
 */
public interface WorldAccess extends BlockAccess {

    /** The server's blocks as they are now. Bukkit world reads belong on the main thread. */
    static WorldAccess live(World world) {
        return new WorldAccess() {
            @Override
            public Material getMaterial(int x, int y, int z) {
                Material type = world.getBlockAt(x, y, z).getType();
                // A null type is read as air.
                return type != null ? type : Material.AIR;
            }

            @Override
            public int getBlockId(int x, int y, int z) {
                return MaterialCodec.encode(getMaterial(x, y, z));
            }

            @Override
            public boolean isKnown(int x, int y, int z) {
                // The live world holds every block, so every position counts as known.
                return true;
            }

            @Override
            public boolean hasKnownData() {
                return true;
            }
        };
    }
}
