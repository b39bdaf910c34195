// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketListener): only the members this project calls.
package com.github.retrooper.packetevents.event;

/** A packet listener; it overrides the side it listens to. */
public interface PacketListener {
    default void onPacketReceive(PacketReceiveEvent event) {
    }

    default void onPacketSend(PacketSendEvent event) {
    }
}
