package anticheat;

import com.alpha.novaac.Main;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Builds the packet-only replay NPC ({@link ReplayNpc}) shown to one viewer, when
 * {@code replay.packet_npc} is on; otherwise returns null so the viewer uses an armor stand.
 */
final class PacketNpcFactory {
    private PacketNpcFactory() {
    }

    static ReplayManager.NpcHandle create(Player viewer, String sourceName, Location location) {
        Main plugin = Main.getInstance();
        // Off by default: with the key absent, or with no plug-in instance, null is returned and
        // the armor stand is used.
        if (plugin == null || !plugin.getConfig().getBoolean("replay.packet_npc", false)) {
            return null;
        }
        return ReplayNpc.create(viewer, sourceName, location);
    }
}
