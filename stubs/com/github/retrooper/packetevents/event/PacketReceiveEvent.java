// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketReceiveEvent): only the members this project calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet the client sent to the server. */
public final class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(User user, Object player, PacketWrapper<?> packet) {
        super(user, player, packet);
    }
}
