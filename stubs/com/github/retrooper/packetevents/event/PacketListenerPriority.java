// Stand-in for PacketEvents (com.github.retrooper.packetevents.event.PacketListenerPriority): only the members this project calls.
package com.github.retrooper.packetevents.event;

/** Order in which listeners see a packet: LOWEST first, MONITOR last. */
public enum PacketListenerPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
