// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.player.User): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.protocol.ConnectionState;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

import java.util.UUID;

/** One player's connection, from join to quit. */
public final class User {
    private final Object player;
    private final UserProfile profile;
    private final ConnectionState connectionState;

    public User(Object player, UserProfile profile, ConnectionState connectionState) {
        this.player = player;
        this.profile = profile;
        this.connectionState = connectionState;
    }

    public UUID getUUID() {
        return profile.getUUID();
    }

    public String getName() {
        return profile.getName();
    }

    public UserProfile getProfile() {
        return profile;
    }

    /**
     * The state is fixed when the User is built in this stub; the PacketEvents User tracks it as
     * the connection moves between login, configuration and play.
     */
    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void sendPacket(PacketWrapper<?> packet) {
        PacketEvents.getAPI().getPlayerManager().sendPacket(player, packet);
    }
}
