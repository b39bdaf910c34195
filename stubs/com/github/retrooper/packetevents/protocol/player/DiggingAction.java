// Stand-in for PacketEvents (com.github.retrooper.packetevents.protocol.player.DiggingAction): only the members this project calls.
package com.github.retrooper.packetevents.protocol.player;

/** What a digging packet reports. */
public enum DiggingAction {
    START_DIGGING, CANCELLED_DIGGING, FINISHED_DIGGING, DROP_ITEM
}
