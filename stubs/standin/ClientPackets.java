// Stand-in for the client side of PacketEvents: the packets a real client sends for each console action.
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.manager.player.PlayerManagerImpl;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.world.Location;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientAnimation;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientClickWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientCloseWindow;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientEntityAction;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientHeldItemChange;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientInteractEntity;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerBlockPlacement;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerDigging;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPlayerFlying;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPluginMessage;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientPong;
import com.github.retrooper.packetevents.wrapper.play.client.WrapperPlayClientUseItem;

import org.bukkit.entity.Player;

/**
 * Called by the stand-in server for each player action, before it raises the matching Bukkit
 * event: builds the packet a real client sends and hands it to the packet listeners by priority.
 * Each action method returns false when a listener cancelled the packet (the server then does not
 * apply the action).
 */
public final class ClientPackets {
    private ClientPackets() {}

    /** The player's connection reaches the play phase: from now on they have a {@link User}. */
    public static void join(Player p) {
        players().connect(p);
    }

    public static void quit(Player p) {
        players().disconnect(p);
    }

    public static boolean flying(Player p, boolean hasPosition, boolean hasRotation, double x, double y, double z,
            float yaw, float pitch, boolean onGround) {
        return receive(p, new WrapperPlayClientPlayerFlying(hasPosition, hasRotation, onGround, new Location(x, y, z, yaw, pitch)));
    }

    public static boolean interactEntity(Player p, int entityId, boolean attack) {
        return receive(p, new WrapperPlayClientInteractEntity(entityId,
                attack ? WrapperPlayClientInteractEntity.InteractAction.ATTACK : WrapperPlayClientInteractEntity.InteractAction.INTERACT));
    }

    public static boolean animation(Player p) {
        return receive(p, new WrapperPlayClientAnimation());
    }

    /** {@code action} is a {@link DiggingAction} constant name. */
    public static boolean digging(Player p, String action, int x, int y, int z) {
        return receive(p, new WrapperPlayClientPlayerDigging(DiggingAction.valueOf(action), new Vector3i(x, y, z)));
    }

    public static boolean blockPlacement(Player p, int x, int y, int z) {
        return receive(p, new WrapperPlayClientPlayerBlockPlacement(new Vector3i(x, y, z)));
    }

    public static boolean useItem(Player p) {
        return receive(p, new WrapperPlayClientUseItem());
    }

    /** {@code action} is START_SNEAKING, STOP_SNEAKING, START_SPRINTING, STOP_SPRINTING or START_FLYING_WITH_ELYTRA. */
    public static boolean entityAction(Player p, String action) {
        return receive(p, new WrapperPlayClientEntityAction(p.getEntityId(), WrapperPlayClientEntityAction.Action.valueOf(action)));
    }

    public static boolean heldItemChange(Player p, int slot) {
        return receive(p, new WrapperPlayClientHeldItemChange(slot));
    }

    public static boolean clickWindow(Player p, int slot) {
        return receive(p, new WrapperPlayClientClickWindow(slot));
    }

    public static boolean closeWindow(Player p) {
        return receive(p, new WrapperPlayClientCloseWindow());
    }

    /** Bytes on a plug-in channel (the client's brand on {@code minecraft:brand}). */
    public static boolean pluginMessage(Player p, String channel, byte[] data) {
        return receive(p, new WrapperPlayClientPluginMessage(channel, data));
    }

    /** The client's answer to a transaction ping it was sent. */
    public static boolean pong(Player p, int id) {
        return receive(p, new WrapperPlayClientPong(id));
    }

    /** A player without a connection sends nothing, so nothing can cancel it. */
    private static boolean receive(Player p, PacketWrapper<?> packet) {
        PacketEventsAPI<?> api = PacketEvents.getAPI();
        User user = api.getPlayerManager().getUser(p);
        if (user == null) {
            return true;
        }
        PacketReceiveEvent event = new PacketReceiveEvent(user, p, packet);
        // Listeners run here on the calling thread; PacketEvents on a real server calls them on
        // the connection's network thread.
        api.getEventManager().callEvent(event);
        return !event.isCancelled();
    }

    private static PlayerManagerImpl players() {
        return (PlayerManagerImpl) PacketEvents.getAPI().getPlayerManager();
    }
}
