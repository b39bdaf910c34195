// Stand-in for PacketEvents (com.github.retrooper.packetevents.manager.player.PlayerManager): only the members this project calls.
package com.github.retrooper.packetevents.manager.player;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** The connected users, looked up by their Bukkit player. */
public interface PlayerManager {
    User getUser(Object player);

    void sendPacket(Object player, PacketWrapper<?> packet);
}
