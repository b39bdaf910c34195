// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketSendEvent): only the members this project calls.
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

/** A packet the server is about to send to the client. */
public final class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(User user, Object player, PacketWrapper<?> packet) {
        super(user, player, packet);
    }
}
