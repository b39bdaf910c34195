// Stand-in for PacketEvents (the platform's PlayerManager implementation): only the members this project calls.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.protocol.player.UserProfile;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import standin.ClientPackets;
import standin.Out;

/**
 * One {@link User} per connected player (made on join, dropped on quit). A packet sent to a player
 * goes to the send listeners first and, unless one cancels it, is printed (through the server's
 * printer) as what the client gets; the client answers a transaction ping with a pong.
 */
public final class PlayerManagerImpl implements PlayerManager {
    private final Map<UUID, User> users = new ConcurrentHashMap<>();
    private final EventManager eventManager;

    public PlayerManagerImpl(EventManager eventManager) {
        this.eventManager = eventManager;
    }

    /** The player's connection reaches the play phase. */
    public User connect(Player player) {
        User user = new User(player, new UserProfile(player.getUniqueId(), player.getName()), ConnectionState.PLAY);
        users.put(player.getUniqueId(), user);
        return user;
    }

    public void disconnect(Player player) {
        users.remove(player.getUniqueId());
    }

    @Override
    public User getUser(Object player) {
        return player instanceof Player p ? users.get(p.getUniqueId()) : null;
    }

    @Override
    public void sendPacket(Object player, PacketWrapper<?> packet) {
        User user = getUser(player);
        if (user == null) {
            return;
        }
        PacketSendEvent event = new PacketSendEvent(user, player, packet);
        eventManager.callEvent(event);
        if (!event.isCancelled()) {
            Out.to(user.getName(), "packet " + packet);
            if (packet instanceof WrapperPlayServerPing ping) ClientPackets.pong((Player) player, ping.getId());
        }
    }
}
