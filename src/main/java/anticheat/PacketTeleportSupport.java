package anticheat;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerPositionAndLook;

import org.bukkit.entity.Player;

public final class PacketTeleportSupport {
    // Teleport flags marking yaw and pitch as relative.
    private static final byte RELATIVE_LOOK_FLAGS = 0x18;
    private PacketTeleportSupport() {}
    public static boolean send(Player player, double x, double y, double z, float yaw, float pitch, int transactionId) {
        return send(player, x, y, z, yaw, pitch, transactionId, true);
    }
    public static boolean send(Player player, double x, double y, double z, float yaw, float pitch, int transactionId, boolean preserveLook) {
        if (player == null || !player.isOnline()) {
            return false;
        }
        try {
            User user = PacketEvents.getAPI().getPlayerManager().getUser(player);
            if (user == null || user.getConnectionState() != ConnectionState.PLAY) {
                return false;
            }
            float sendYaw = yaw;
            float sendPitch = pitch;
            byte flags = 0;
            if (preserveLook) {
                flags = RELATIVE_LOOK_FLAGS;
                sendYaw = 0.0f;
                sendPitch = 0.0f;
            }
            WrapperPlayServerPlayerPositionAndLook teleport = new WrapperPlayServerPlayerPositionAndLook(
                    x, y, z, sendYaw, sendPitch, flags, transactionId, false);
            PacketEvents.getAPI().getPlayerManager().sendPacket(player, teleport);
            PacketEvents.getAPI().getPlayerManager().sendPacket(player,
                    new WrapperPlayServerPing(transactionId));
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
